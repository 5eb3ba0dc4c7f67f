/*
 * Stateless function object that sets an agreement consent DTO's time from a nullable Calendar;
 * both null and non-null values go straight to setTime.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import java.util.Calendar

import jetbrains.jetpass.rest.dto.EndUserAgreementConsentJSON

@Suppress("unused")internal object AgreementTimeSetter : (EndUserAgreementConsentJSON, Calendar?) -> Unit {
    override fun invoke(data: EndUserAgreementConsentJSON, time: Calendar?) {
        data.setTime(time)
    }
}
