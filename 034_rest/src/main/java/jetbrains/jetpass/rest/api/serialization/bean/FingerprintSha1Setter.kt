/*
 * Function object that assigns a nullable SHA-1 string to a fingerprint DTO's sha1 property, where
 * the key parameter is that DTO.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.rest.dto.FingerprintJSON

@Suppress("unused")internal object FingerprintSha1Setter : (FingerprintJSON, String?) -> Unit {
    override fun invoke(key: FingerprintJSON, sha1: String?) {
        key.sha1 = sha1
    }
}
