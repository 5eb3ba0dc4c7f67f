/*
 * Maps the GoogleAuthModule API onto XdGoogleAuthModule entities and decides how Google sign-ins
 * become local users. createEntity builds the entity from the name alone. updateEntity lets the
 * base class apply shared settings before the Google fields, and wrapEntity exposes the entity
 * through JetPassGoogleAuthModule. For a new user, the base permission check runs first, followed
 * by an optional email domain restriction; setupNewUser and getNewUserLogin then derive names from
 * the Google details with different fallback orders.
 */
package jetbrains.jetpass.auth.module.google.dnq.plugin

import jetbrains.jetpass.auth.module.google.dnq.dao.JetPassGoogleAuthModule
import jetbrains.jetpass.auth.module.google.dnq.xd.XdGoogleAuthModule
import jetbrains.jetpass.auth.module.google.rest.client.api.GoogleAuthModule
import jetbrains.jetpass.auth.module.google.rest.client.api.GoogleUserDetails
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.dnq.authModule.ExternalAuthModuleProvider
import jetbrains.jetpass.pojo.api.authority.profile.EmailUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.util.isDefined
import org.springframework.stereotype.Component

@Component
open class GoogleAuthModuleProvider : ExternalAuthModuleProvider<GoogleAuthModule, XdGoogleAuthModule, GoogleUserDetails>() {
    override val apiType = GoogleAuthModule::class.java

    override val entityType get() = XdGoogleAuthModule.Companion

    override fun createEntity(item: GoogleAuthModule): XdGoogleAuthModule {
        return XdGoogleAuthModule.new(item.name)
    }

    override fun wrapEntity(xd: XdGoogleAuthModule): JetPassGoogleAuthModule {
        return JetPassGoogleAuthModule(xd, container)
    }

    // An empty value clears the stored setting
    @Throws(DataAccessException::class)
    override fun updateEntity(xd: XdGoogleAuthModule, item: GoogleAuthModule) {
        super.updateEntity(xd, item)
        // A null field in the item leaves the stored value untouched; a value is written only when
        // the property is still undefined or differs from the stored one.
        item.clientId?.let {
            if (!xd.isDefined(XdGoogleAuthModule::clientId) || it != xd.clientId) {
                xd.clientId = it.takeIf { it.isNotEmpty() }
            }
        }
        item.clientSecret?.let {
            if (!xd.isDefined(XdGoogleAuthModule::clientSecret) || it != xd.clientSecret) {
                xd.clientSecret = it.takeIf { it.isNotEmpty() }
            }
        }
        item.newUserRestrictDomain?.let {
            if (!xd.isDefined(XdGoogleAuthModule::newUserRestrictDomain) || it != xd.newUserRestrictDomain) {
                xd.newUserRestrictDomain = it.takeIf { it.isNotEmpty() }
            }
        }
    }

    override fun isCreateNewUserAllowed(xdModule: XdGoogleAuthModule, detail: GoogleUserDetails): Boolean {
        if (!super.isCreateNewUserAllowed(xdModule, detail)) return false
        val domain = xdModule.newUserRestrictDomain
        // With a restriction set, a missing email denies creation; the email is trimmed before
        // matching.
        return domain.isNullOrEmpty() || detail.email?.email?.trim()?.let { isEmailInDomain(it, domain) } ?: false
    }

    private fun isEmailInDomain(email: String, domain: String): Boolean {
        // Example: restriction "@example.com" becomes "example.com", so host "mail.example.com"
        // matches through the dot suffix while "notexample.com" does not. A leading dot, as in
        // ".example.com", admits only subdomains, not example.com itself. An email without '@'
        // yields an empty host and fails.
        val host = email.substringAfterLast('@', "")
        val restriction = domain.removePrefix("@")
        if (host.isEmpty() || restriction.isEmpty()) return false
        if (restriction.startsWith(".")) return host.endsWith(restriction, ignoreCase = true)
        return host.equals(restriction, ignoreCase = true) || host.endsWith(".$restriction", ignoreCase = true)
    }

    override fun setupNewUser(user: XdUser, detail: GoogleUserDetails) {
        // When no name can be derived, visibleName is not touched here.
        getVisibleName(detail)?.let { user.visibleName = it }
    }

    private fun getVisibleName(details: GoogleUserDetails): String? {
        // Prefers a non-blank full name, then a non-blank email, then the identifier, and passes
        // the chosen value through EmailUtils.trimDomain.
        val fullName = details.fullName?.takeIf { !it.isBlank() }
        return EmailUtils.trimDomain(
            fullName
                ?: details.email?.email
                ?.takeIf { !it.isBlank() }
                ?: details.identifier
        )
    }

    override fun getNewUserLogin(detail: GoogleUserDetails): String? {
        // Unlike getVisibleName, the email takes precedence over the full name here.
        val email = detail.email?.email?.takeIf { !it.isBlank() }
        return EmailUtils.trimDomain(email
                ?: detail.fullName?.takeIf { !it.isBlank() }
                ?: detail.identifier)
    }
}
