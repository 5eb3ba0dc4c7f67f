/*
 * Configures a TypeDescriptorBuilder so XdLoginUserDetails properties pair with LoginUserDetails
 * REST properties. Invoking it applies the shared user-details pairings first, then the
 * password-related fields.
 */
package jetbrains.jetpass.auth.module.core.dnq.dao

import jetbrains.jetpass.auth.module.core.rest.client.api.LoginUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdLoginUserDetails
import jetbrains.jetpass.userManagement.persistence.event.mapping.TypeDescriptorBuilder
import jetbrains.jetpass.userManagement.persistence.event.mapping.mapUserDetails

object LoginUserDetailsEventMappingLambda : (TypeDescriptorBuilder<XdLoginUserDetails, out LoginUserDetails>) -> Unit {
    /**
     * The out projection lets this accept a builder whose REST type is any subtype of
     * LoginUserDetails.
     */
    override fun invoke(builder: TypeDescriptorBuilder<XdLoginUserDetails, out LoginUserDetails>) {
        builder.mapUserDetails()
        builder.map(XdLoginUserDetails::passwordChangeRequired, LoginUserDetails::isPasswordChangeRequired)
        // The password goes through mapSecret rather than map, unlike every other pairing here.
        builder.mapSecret(XdLoginUserDetails::password, LoginUserDetails::password)
        // These fields have no counterpart in the REST entity
        builder.map(XdLoginUserDetails::md5, null)
        builder.map(XdLoginUserDetails::salt, null)
    }
}
