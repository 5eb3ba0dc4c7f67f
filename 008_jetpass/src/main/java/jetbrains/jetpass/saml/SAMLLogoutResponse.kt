/*
 * Gives each logout response a fresh UUID id and a creation timestamp, both fixed at construction.
 */
package jetbrains.jetpass.saml

import jetbrains.jetpass.saml.response.ResponseUtil
import org.joda.time.DateTime

class SAMLLogoutResponse(val issuer: String) {

    val id: String = ResponseUtil.uuid()
    val issuedAt: DateTime = DateTime()
}
