/*
 * Stateless function object that copies a nullable address string onto an agreement consent DTO,
 * with null passed through as is.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.rest.dto.EndUserAgreementConsentJSON

@Suppress("unused")internal object AgreementAddressSetter : (EndUserAgreementConsentJSON, String?) -> Unit {
    override fun invoke(data: EndUserAgreementConsentJSON, address: String?) {
        data.setAddress(address)
    }
}
