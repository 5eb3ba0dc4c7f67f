/*
 * Immutable value holding the fields of a parsed SAML logout request, plus one shared default
 * instance.
 */
package jetbrains.jetpass.saml

import jetbrains.jetpass.saml.response.SupportedNameIdType
import org.joda.time.DateTime

data class SAMLLogoutRequest(val id: String,
                             val acsUrl: String,
                             val acceptsLogoutResponse: Boolean,
                             val issuer: String,
                             val nameIdFormat: SupportedNameIdType,
                             val nameId: String?,
                             val issuedAt: DateTime,
                             val returnTo: String?) {
    companion object {

        /**
         * issuedAt here is set once, when the companion object initializes, and does not change on
         * later reads.
         */
        val UNIDENTIFIED = SAMLLogoutRequest(
            "unidentified", "http://127.0.0.1", false, "unidentified",
            SupportedNameIdType.UNSPECIFIED, "unidentified", DateTime(), null
        )
    }
}
