/*
 * Function object that assigns a nullable MD5 string to a fingerprint DTO's md5 property, where
 * the key parameter is that DTO.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.rest.dto.FingerprintJSON

@Suppress("unused")internal object FingerprintMd5Setter : (FingerprintJSON, String?) -> Unit {
    override fun invoke(key: FingerprintJSON, md5: String?) {
        key.md5 = md5
    }
}
