/*
 * Stateless function object that writes a nullable major version number onto an agreement consent
 * DTO, forwarding null unchanged.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.rest.dto.EndUserAgreementConsentJSON

@Suppress("unused")internal object AgreementMajorVersionSetter : (EndUserAgreementConsentJSON, Int?) -> Unit {
    override fun invoke(data: EndUserAgreementConsentJSON, majorVersion: Int?) {
        data.setMajorVersion(majorVersion)
    }
}
