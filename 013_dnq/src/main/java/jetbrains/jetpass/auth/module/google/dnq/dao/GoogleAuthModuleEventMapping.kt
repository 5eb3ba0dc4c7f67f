/*
 * Adds the Google auth module's part of the event mapping: the shared external OAuth2 module
 * mappings first, then one Google-specific flag.
 */
package jetbrains.jetpass.auth.module.google.dnq.dao

import jetbrains.jetpass.auth.module.google.dnq.xd.XdGoogleAuthModule
import jetbrains.jetpass.auth.module.google.rest.client.api.GoogleAuthModule
import jetbrains.jetpass.userManagement.persistence.event.mapping.TypeDescriptorBuilder
import jetbrains.jetpass.userManagement.persistence.event.mapping.mapExternalOAuth2Module

internal object GoogleAuthModuleEventMapping : (TypeDescriptorBuilder<XdGoogleAuthModule, out GoogleAuthModule>) -> Unit {
    override fun invoke(builder: TypeDescriptorBuilder<XdGoogleAuthModule, out GoogleAuthModule>) {
        builder.mapExternalOAuth2Module()
        // Unlike the property pair in the user-details mapping, this property's second argument is
        // null rather than a REST property.
        builder.map(XdGoogleAuthModule::usesOldReturnUri, null)
    }
}
