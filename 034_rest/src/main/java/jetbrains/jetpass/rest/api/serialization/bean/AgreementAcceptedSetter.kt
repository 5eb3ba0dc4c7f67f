/*
 * Stateless function object that stores a nullable accepted flag on an agreement consent DTO,
 * passing null through unchanged.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.rest.dto.EndUserAgreementConsentJSON

@Suppress("unused")internal object AgreementAcceptedSetter : (EndUserAgreementConsentJSON, Boolean?) -> Unit {
    override fun invoke(data: EndUserAgreementConsentJSON, accepted: Boolean?) {
        data.setAccepted(accepted)
    }
}
