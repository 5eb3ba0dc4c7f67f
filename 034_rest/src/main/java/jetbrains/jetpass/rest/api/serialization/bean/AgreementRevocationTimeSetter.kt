/*
 * Stateless function object that sets an agreement consent DTO's revocation time from a nullable
 * Calendar, forwarding null with no conversion.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import java.util.Calendar

import jetbrains.jetpass.rest.dto.EndUserAgreementConsentJSON

@Suppress("unused")internal object AgreementRevocationTimeSetter : (EndUserAgreementConsentJSON, Calendar?) -> Unit {
    override fun invoke(data: EndUserAgreementConsentJSON, revocationTime: Calendar?) {
        data.setRevocationTime(revocationTime)
    }
}
