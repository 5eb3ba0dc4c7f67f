/*
 * Configures a TypeDescriptorBuilder so XdEmailUserDetails properties pair with EmailUserDetails
 * REST properties. Invoking it applies the shared user-details pairings first, then the
 * password-related fields.
 */
package jetbrains.jetpass.auth.module.core.dnq.dao

import jetbrains.jetpass.auth.module.core.rest.client.api.EmailUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailUserDetails
import jetbrains.jetpass.userManagement.persistence.event.mapping.TypeDescriptorBuilder
import jetbrains.jetpass.userManagement.persistence.event.mapping.mapUserDetails

object EmailUserDetailsEventMappingLambda : (TypeDescriptorBuilder<XdEmailUserDetails, out EmailUserDetails>) -> Unit {
    /**
     * The out projection lets this accept a builder whose REST type is any subtype of
     * EmailUserDetails.
     */
    override fun invoke(builder: TypeDescriptorBuilder<XdEmailUserDetails, out EmailUserDetails>) {
        builder.mapUserDetails()
        builder.map(XdEmailUserDetails::passwordChangeRequired, EmailUserDetails::isPasswordChangeRequired)
        // The password goes through mapSecret rather than map, unlike every other pairing here.
        builder.mapSecret(XdEmailUserDetails::password, EmailUserDetails::password)
        // These fields have no counterpart in the REST entity
        builder.map(XdEmailUserDetails::md5, null)
        builder.map(XdEmailUserDetails::salt, null)
    }
}
