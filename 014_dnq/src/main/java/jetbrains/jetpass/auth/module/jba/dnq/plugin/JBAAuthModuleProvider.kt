/*
 * Lets the module DAO create, show and update account service modules and set up users who log in
 * through them. A new module takes the url, or the server url when the url is null; updates merge
 * the client credentials and the password change address; new users get a visible name from their
 * account.
 */
package jetbrains.jetpass.auth.module.jba.dnq.plugin

import jetbrains.jetpass.auth.module.jba.dnq.xd.XdJBAAuthModule
import jetbrains.jetpass.auth.module.jba.rest.client.api.JBAAuthModule
import jetbrains.jetpass.auth.module.jba.rest.client.api.JBAUserDetails
import jetbrains.jetpass.dao.dnq.authModule.ExternalAuthModuleProvider
import jetbrains.jetpass.dao.dnq.authModule.JetPassExternalOAuth2Module
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.pojo.api.authority.profile.EmailUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import org.springframework.stereotype.Component

@Component
class JBAAuthModuleProvider : ExternalAuthModuleProvider<JBAAuthModule, XdJBAAuthModule, JBAUserDetails>() {
    override val apiType: Class<JBAAuthModule> get() = JBAAuthModule::class.java
    override val entityType get() = XdJBAAuthModule

    override fun createEntity(item: JBAAuthModule) = XdJBAAuthModule.new(item.name, item.url ?: item.serverUrl)

    override fun wrapEntity(xd: XdJBAAuthModule): JBAAuthModule =
        object : JetPassExternalOAuth2Module<XdJBAAuthModule>(xd, container), JBAAuthModule {
            override fun getChangePasswordUri(): String? = legacyTransactional { xd.changePasswordUri }
        }

    /** A setting not given stays as it is; an empty one clears it. */
    override fun updateEntity(xd: XdJBAAuthModule, item: JBAAuthModule) {
        super.updateEntity(xd, item)
        // Pairs each property with its incoming value so one rule serves all three: a null value
        // is skipped and a value equal to the stored one is not written again.
        listOf(XdJBAAuthModule::clientId to item.clientId, XdJBAAuthModule::clientSecret to item.clientSecret,
            XdJBAAuthModule::changePasswordUri to item.changePasswordUri
        ).forEach { (property, value) -> value?.let { if (property.get(xd) != it) property.set(xd, it.ifEmpty { null }) } }
    }

    /**
     * The full name wins unless it is null or blank; otherwise the name from getNewUserLogin is
     * used, and with neither the visible name is left untouched.
     */
    override fun setupNewUser(user: XdUser, detail: JBAUserDetails) {
        (detail.fullName?.takeIf { it.isNotBlank() } ?: getNewUserLogin(detail))?.let { user.visibleName = it }
    }

    override fun getNewUserLogin(detail: JBAUserDetails): String? = detail.login?.let(EmailUtils::trimDomain)
}
