/*
 * Holds builder lambdas that pair properties of the stored OpenID entities with getters of their
 * API interfaces, for persistence-event mapping. Each lambda first applies the shared mapping for
 * its kind of object, then adds the pairs specific to OpenID.
 */
package jetbrains.jetpass.auth.module.openid.dnq.dao

import jetbrains.jetpass.auth.module.openid.dnq.xd.XdOpenIDAuthModule
import jetbrains.jetpass.auth.module.openid.dnq.xd.XdOpenIDUserDetails
import jetbrains.jetpass.auth.module.openid.rest.client.api.OpenIDAuthModule
import jetbrains.jetpass.auth.module.openid.rest.client.api.OpenIDUserDetails
import jetbrains.jetpass.userManagement.persistence.event.mapping.TypeDescriptorBuilder
import jetbrains.jetpass.userManagement.persistence.event.mapping.mapExternalAuthModule
import jetbrains.jetpass.userManagement.persistence.event.mapping.mapUserDetails

object OpenIDEventMappingConfig {

    val openIDAuthModuleEventMapping: TypeDescriptorBuilder<XdOpenIDAuthModule, OpenIDAuthModule>.() -> Unit = {
        mapExternalAuthModule()

        map(XdOpenIDAuthModule::isEmailVerified, OpenIDAuthModule::isEmailVerified)
        map(XdOpenIDAuthModule::buttonFile, OpenIDAuthModule::getIconUrl)
    }

    val openIDUserDetailsEventMapping: TypeDescriptorBuilder<XdOpenIDUserDetails, OpenIDUserDetails>.() -> Unit = {
        mapUserDetails()

        map(XdOpenIDUserDetails::urlAvatar, OpenIDUserDetails::getAvatar)
    }
}
