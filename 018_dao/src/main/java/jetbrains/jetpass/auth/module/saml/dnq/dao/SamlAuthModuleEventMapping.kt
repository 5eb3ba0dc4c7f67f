/*
 * Configures a type descriptor builder that pairs persistent SAML auth module properties with REST
 * client getters: the shared external auth module mapping runs first, then three SAML-specific
 * pairs are added.
 */
package jetbrains.jetpass.auth.module.saml.dnq.dao

import jetbrains.jetpass.auth.module.saml.dnq.persistence.XdSamlAuthModule
import jetbrains.jetpass.auth.module.saml.rest.client.api.SamlAuthModule
import jetbrains.jetpass.userManagement.persistence.event.mapping.TypeDescriptorBuilder
import jetbrains.jetpass.userManagement.persistence.event.mapping.mapExternalAuthModule

internal object SamlAuthModuleEventMapping : (TypeDescriptorBuilder<XdSamlAuthModule, out SamlAuthModule>) -> Unit {
    override fun invoke(builder: TypeDescriptorBuilder<XdSamlAuthModule, out SamlAuthModule>) {
        builder.run {
            mapExternalAuthModule()
            map(XdSamlAuthModule::isEmailVerified, SamlAuthModule::isEmailVerified)
            // Names differ across the pair: the stored button file goes with the icon URL getter,
            // and the key goes with the keystore getter.
            map(XdSamlAuthModule::buttonFile, SamlAuthModule::getIconUrl)
            map(XdSamlAuthModule::key, SamlAuthModule::getKeyStore)
        }
    }
}
