/*
 * Configures the event mapping for Google user details as a callable object that fills a
 * TypeDescriptorBuilder. It applies the common user-details mapping, then pairs the one
 * Google-specific stored property with its REST counterpart.
 */
package jetbrains.jetpass.auth.module.google.dnq.dao

import jetbrains.jetpass.auth.module.google.dnq.xd.XdGoogleUserDetails
import jetbrains.jetpass.auth.module.google.rest.client.api.GoogleUserDetails
import jetbrains.jetpass.userManagement.persistence.event.mapping.TypeDescriptorBuilder
import jetbrains.jetpass.userManagement.persistence.event.mapping.mapUserDetails

/**
 * Implementing the function type lets this object be passed directly wherever a builder callback
 * is expected.
 */
internal object GoogleUserDetailsEventMapping : (TypeDescriptorBuilder<XdGoogleUserDetails, out GoogleUserDetails>) -> Unit {
    override fun invoke(builder: TypeDescriptorBuilder<XdGoogleUserDetails, out GoogleUserDetails>) {
        builder.mapUserDetails()
        // The stored property is urlAvatar, while the REST type exposes it as avatar.
        builder.map(XdGoogleUserDetails::urlAvatar, GoogleUserDetails::avatar)
    }
}
