/*
 * Carries a SAML response's subject, issuer and attributes, with fresh ids from
 * `ResponseUtil.uuid` per instance.
 */
package jetbrains.jetpass.saml

import jetbrains.jetpass.saml.response.ResponseUtil
import org.joda.time.DateTime

class SAMLAuthnResponse(
    val name: String,
    val issuer: String,
    val issuedAt: DateTime = DateTime(),
    val attributes: Map<String, List<String>>
) {
  val id = ResponseUtil.uuid()
  val assertionId = ResponseUtil.uuid()
  /**
   * The validity window is fixed from `issuedAt`: for 12:00, `notBefore` is 11:59 and
   * `notOnOrAfter` 12:02.
   */
  val notOnOrAfterDate: DateTime = issuedAt.plusMinutes(2)
  val notBeforeDate: DateTime = issuedAt.minusMinutes(1)
  val sessionIndex = ResponseUtil.uuid()
}
