/*
 * Spring component that creates, wraps and updates stored OAuth 2.0 modules and names users
 * created through them. Creating needs a name and a url, taking serverUrl when url is null.
 * Wrapping gives a JetPassOAuth2AuthModule, and updating merges given settings over stored ones.
 */
package jetbrains.jetpass.auth.module.oauth2.dnq.plugin

import jetbrains.jetpass.auth.module.oauth2.dnq.dao.JetPassOAuth2AuthModule
import jetbrains.jetpass.auth.module.oauth2.dnq.persistence.XdOAuth2AuthModule
import jetbrains.jetpass.auth.module.oauth2.rest.client.api.OAuth2AuthModule
import jetbrains.jetpass.auth.module.oauth2.rest.client.api.OAuth2UserDetails
import jetbrains.jetpass.dao.dnq.authModule.ExternalAuthModuleProvider
import jetbrains.jetpass.pojo.api.authority.profile.EmailUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import org.springframework.stereotype.Component

@Component
class OAuth2AuthModuleProvider : ExternalAuthModuleProvider<OAuth2AuthModule, XdOAuth2AuthModule, OAuth2UserDetails>() {
    override val apiType: Class<OAuth2AuthModule> get() = OAuth2AuthModule::class.java
    override val entityType get() = XdOAuth2AuthModule

    override fun createEntity(item: OAuth2AuthModule) = XdOAuth2AuthModule.new(item.name, item.url ?: item.serverUrl)

    override fun wrapEntity(xd: XdOAuth2AuthModule) = JetPassOAuth2AuthModule(xd, container)

    /** A setting not given stays as it is; an empty one clears it. */
    override fun updateEntity(xd: XdOAuth2AuthModule, item: OAuth2AuthModule) {
        // Shared settings are merged first, then the OAuth 2.0 ones.
        super.updateEntity(xd, item)
        // Example: a null scope keeps the stored "openid", "" clears it to null, "openid email"
        // replaces it, and "openid" again writes nothing.
        listOf(
            XdOAuth2AuthModule::clientId to item.clientId, XdOAuth2AuthModule::clientSecret to item.clientSecret,
            XdOAuth2AuthModule::scope to item.scope, XdOAuth2AuthModule::tokenUrl to item.tokenUrl,
            XdOAuth2AuthModule::userInfoUrl to item.userInfoUrl, XdOAuth2AuthModule::userIdPath to item.userIdPath,
            XdOAuth2AuthModule::userEmailUrl to item.userEmailUrl, XdOAuth2AuthModule::userEmailPath to item.userEmailPath,
            XdOAuth2AuthModule::userEmailVerifiedPath to item.userEmailVerifiedPath, XdOAuth2AuthModule::userNamePath to item.userNamePath,
            XdOAuth2AuthModule::userPictureIdPath to item.userPictureIdPath, XdOAuth2AuthModule::userPictureUrlPattern to item.userPictureUrlPattern
        ).forEach { (property, value) -> value?.let { if (property.get(xd) != it) property.set(xd, it.ifEmpty { null }) } }
        // The two flags go through setIfNotNull rather than the string rule, as a Boolean has no
        // empty value.
        xd.setIfNotNull(XdOAuth2AuthModule::formClientAuth, item.isFormClientAuth)
        xd.setIfNotNull(XdOAuth2AuthModule::isEmailVerifiedByDefault, item.isEmailVerifiedByDefault)
    }

    /**
     * The visible name is the full name when not blank, else the new-user login; with neither, it
     * is left unset. That login takes the email when not blank, else the identifier, and passes
     * either through trimDomain.
     */
    override fun setupNewUser(user: XdUser, detail: OAuth2UserDetails) {
        (detail.fullName?.takeIf { it.isNotBlank() } ?: getNewUserLogin(detail))?.let { user.visibleName = it }
    }

    /** The email without its domain, else the server's id of the user. */
    override fun getNewUserLogin(detail: OAuth2UserDetails): String? =
        (detail.email?.email?.takeIf { it.isNotBlank() } ?: detail.identifier)?.let(EmailUtils::trimDomain)
}
