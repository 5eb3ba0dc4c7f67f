/*
 * Adapts GitHub auth module API objects to persisted XdGithubAuthModule entities, creating,
 * wrapping and updating them for the shared external-provider base. updateEntity copies only the
 * settings the caller supplied onto the entity. setupNewUser and getNewUserLogin derive a new
 * user's visible name and login from GitHub user details.
 */
package jetbrains.jetpass.auth.module.github.dnq.plugin

import jetbrains.jetpass.auth.module.github.dnq.dao.JetPassGithubAuthModule
import jetbrains.jetpass.auth.module.github.dnq.xd.XdGithubAuthModule
import jetbrains.jetpass.auth.module.github.rest.client.api.GithubAuthModule
import jetbrains.jetpass.auth.module.github.rest.client.api.GithubUserDetails
import jetbrains.jetpass.dao.dnq.authModule.ExternalAuthModuleProvider
import jetbrains.jetpass.pojo.api.authority.profile.EmailUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

import kotlinx.dnq.util.isDefined

import org.springframework.stereotype.Component

@Component
class GithubAuthModuleProvider :
    ExternalAuthModuleProvider<GithubAuthModule, XdGithubAuthModule, GithubUserDetails>() {

    override val apiType: Class<GithubAuthModule> get() = GithubAuthModule::class.java
    override val entityType get() = XdGithubAuthModule

    override fun createEntity(item: GithubAuthModule): XdGithubAuthModule = XdGithubAuthModule.new(item.name)
    override fun wrapEntity(xd: XdGithubAuthModule): JetPassGithubAuthModule = JetPassGithubAuthModule(xd, container)

    override fun updateEntity(xd: XdGithubAuthModule, item: GithubAuthModule) {
        // The base provider applies its shared updates before the GitHub-specific fields below.
        super.updateEntity(xd, item)

        // A null field in the request leaves the stored value untouched; a value is written only
        // when the entity has none yet or it differs, so unchanged input causes no write.
        item.scope?.let { value ->
            if (!xd.isDefined(XdGithubAuthModule::scope) || value != xd.scope) {
                xd.scope = value
            }
        }
        // An empty string clears the stored value
        item.clientId?.let { value ->
            if (!xd.isDefined(XdGithubAuthModule::clientId) || value != xd.clientId) {
                xd.clientId = value.takeUnless { it.isEmpty() }
            }
        }
        // Same rule as clientId: null keeps the secret, an empty string clears it.
        item.clientSecret?.let { value ->
            if (!xd.isDefined(XdGithubAuthModule::clientSecret) || value != xd.clientSecret) {
                xd.clientSecret = value.takeUnless { it.isEmpty() }
            }
        }
        // An empty value clears the stored organization restriction rather than storing an empty
        // one.
        item.allowedOrganizations?.let { value ->
            if (!xd.isDefined(XdGithubAuthModule::allowedOrganizations) || value != xd.allowedOrganizations) {
                xd.allowedOrganizations = value.takeUnless { it.isEmpty() }
            }
        }
    }

    override fun setupNewUser(user: XdUser, detail: GithubUserDetails) {
        // A null or empty full name falls back to the login, e.g. fullName "" with login "octo"
        // uses "octo"; if both are null, visibleName is left unset.
        val visibleName = if (detail.fullName.isNullOrEmpty()) detail.login else detail.fullName
        visibleName?.run { user.visibleName = EmailUtils.trimDomain(this) }
    }

    /**
     * A null GitHub login yields null; otherwise the login passes through EmailUtils.trimDomain.
     */
    override fun getNewUserLogin(detail: GithubUserDetails): String? = detail.login?.run(EmailUtils::trimDomain)
}
