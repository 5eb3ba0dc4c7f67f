/*
 * Function object that stores a nullable verified flag on a Jabber DTO, with null passed through
 * unchanged.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.rest.dto.JabberJSON

@Suppress("unused")internal object JabberVerifiedSetter : (JabberJSON, Boolean?) -> Unit {
    override fun invoke(data: JabberJSON, verified: Boolean?) {
        data.setVerified(verified)
    }
}
