/*
 * Configures a type descriptor builder for SAML user details using only the shared user-details
 * mapping, with no SAML-specific property pairs.
 */
package jetbrains.jetpass.auth.module.saml.dnq.dao

import jetbrains.jetpass.auth.module.saml.dnq.persistence.XdSamlUserDetails
import jetbrains.jetpass.auth.module.saml.rest.client.api.SamlUserDetails
import jetbrains.jetpass.userManagement.persistence.event.mapping.TypeDescriptorBuilder
import jetbrains.jetpass.userManagement.persistence.event.mapping.mapUserDetails

internal object SamlUserDetailsEventMapping : (TypeDescriptorBuilder<XdSamlUserDetails, out SamlUserDetails>) -> Unit {
    override fun invoke(builder: TypeDescriptorBuilder<XdSamlUserDetails, out SamlUserDetails>) {
        // Called as an extension on the builder, so every mapping for this type comes from
        // mapUserDetails.
        builder.mapUserDetails()
    }
}
