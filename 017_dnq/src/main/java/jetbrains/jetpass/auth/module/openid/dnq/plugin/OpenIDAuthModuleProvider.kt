/*
 * Spring component that creates, wraps and updates stored OpenID modules and names users created
 * through them. Creating takes the name and url, or serverUrl when url is null. Wrapping gives an
 * anonymous read-through view whose getters read the entity inside legacyTransactional on each
 * call. Updating merges given settings over stored ones.
 */
package jetbrains.jetpass.auth.module.openid.dnq.plugin

import jetbrains.jetpass.auth.module.openid.dnq.xd.XdOpenIDAuthModule
import jetbrains.jetpass.auth.module.openid.rest.client.api.OpenIDAuthModule
import jetbrains.jetpass.auth.module.openid.rest.client.api.OpenIDUserDetails
import jetbrains.jetpass.dao.dnq.authModule.ExternalAuthModuleProvider
import jetbrains.jetpass.dao.dnq.authModule.JetPassExternalAuthModule
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.pojo.api.authority.profile.EmailUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import org.springframework.stereotype.Component

@Component
class OpenIDAuthModuleProvider : ExternalAuthModuleProvider<OpenIDAuthModule, XdOpenIDAuthModule, OpenIDUserDetails>() {
    override val apiType: Class<OpenIDAuthModule> get() = OpenIDAuthModule::class.java
    override val entityType get() = XdOpenIDAuthModule

    override fun createEntity(item: OpenIDAuthModule) = XdOpenIDAuthModule.new(item.name, item.url ?: item.serverUrl)

    /**
     * Shared module settings come from JetPassExternalAuthModule; only the OpenID schemas, URL
     * pattern, verified flag and icon are read here.
     */
    override fun wrapEntity(xd: XdOpenIDAuthModule): OpenIDAuthModule =
        object : JetPassExternalAuthModule<XdOpenIDAuthModule>(xd, container), OpenIDAuthModule {
            override fun getEmailSchema(): String? = legacyTransactional { xd.emailSchema }
            override fun getFirstNameSchema(): String? = legacyTransactional { xd.firstNameSchema }
            override fun getLastNameSchema(): String? = legacyTransactional { xd.lastNameSchema }
            override fun getFullNameSchema(): String? = legacyTransactional { xd.fullNameSchema }
            override fun getAvatarSchema(): String? = legacyTransactional { xd.avatarSchema }
            override fun getUrlPattern(): String? = legacyTransactional { xd.urlPattern }
            override fun isEmailVerified(): Boolean = legacyTransactional { xd.isEmailVerified }
            override fun getIconUrl(): String? = legacyTransactional { xd.iconURI }
        }

    /** A setting not given stays as it is; an empty one clears it. */
    override fun updateEntity(xd: XdOpenIDAuthModule, item: OpenIDAuthModule) {
        // Shared settings are merged first, then the OpenID ones.
        super.updateEntity(xd, item)
        // Example: a null urlPattern keeps the stored one, "" stores null, and a value equal to
        // the stored one writes nothing.
        listOf(
            XdOpenIDAuthModule::emailSchema to item.emailSchema, XdOpenIDAuthModule::firstNameSchema to item.firstNameSchema,
            XdOpenIDAuthModule::lastNameSchema to item.lastNameSchema, XdOpenIDAuthModule::fullNameSchema to item.fullNameSchema,
            XdOpenIDAuthModule::avatarSchema to item.avatarSchema, XdOpenIDAuthModule::urlPattern to item.urlPattern
        ).forEach { (property, value) -> value?.let { if (property.get(xd) != it) property.set(xd, it.ifEmpty { null }) } }
        // The flag goes through setIfNotNull, outside the string rule.
        xd.setIfNotNull(XdOpenIDAuthModule::isEmailVerified, item.isEmailVerified)
    }

    /**
     * The visible name is the full name when not blank, else the new-user login; with neither, it
     * is left unset. That login cuts the domain only off a non-blank email; the fallback
     * identifier is returned whole, unlike in OAuth2AuthModuleProvider.
     */
    override fun setupNewUser(user: XdUser, detail: OpenIDUserDetails) {
        (detail.fullName?.takeIf { it.isNotBlank() } ?: getNewUserLogin(detail))?.let { user.visibleName = it }
    }

    /** The email without its domain, else the OpenID identifier. */
    override fun getNewUserLogin(detail: OpenIDUserDetails): String? =
        detail.email?.email?.takeIf { it.isNotBlank() }?.let(EmailUtils::trimDomain) ?: detail.identifier
}
