/*
 * Stateless function object that writes a nullable minor version number onto an agreement consent
 * DTO, forwarding null unchanged.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.rest.dto.EndUserAgreementConsentJSON

@Suppress("unused")internal object AgreementMinorVersionSetter : (EndUserAgreementConsentJSON, Int?) -> Unit {
    override fun invoke(data: EndUserAgreementConsentJSON, minorVersion: Int?) {
        data.setMinorVersion(minorVersion)
    }
}
