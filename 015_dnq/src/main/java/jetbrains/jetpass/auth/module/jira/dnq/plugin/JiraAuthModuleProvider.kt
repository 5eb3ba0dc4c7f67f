/*
 * Connects Jira authentication modules to the external-password provider machinery. It creates
 * module entities from API objects by name and server URL, and wraps them with the container. It
 * also shapes newly created users from Jira details, passing both the login and the visible name
 * through EmailUtils.trimDomain.
 */
package jetbrains.jetpass.auth.module.jira.dnq.plugin

import jetbrains.jetpass.auth.module.jira.dnq.dao.JetPassJiraAuthModule
import jetbrains.jetpass.auth.module.jira.dnq.xd.XdJiraAuthModule
import jetbrains.jetpass.auth.module.jira.rest.client.api.JiraAuthModule
import jetbrains.jetpass.auth.module.jira.rest.client.api.JiraUserDetails
import jetbrains.jetpass.dao.dnq.authModule.ExternalPasswordAuthModuleProvider
import jetbrains.jetpass.pojo.api.authority.profile.EmailUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

import org.springframework.stereotype.Component

@Component
class JiraAuthModuleProvider : ExternalPasswordAuthModuleProvider<JiraAuthModule, XdJiraAuthModule, JiraUserDetails>() {

    override val entityType = XdJiraAuthModule

    override val apiType = JiraAuthModule::class.java

    override fun createEntity(item: JiraAuthModule): XdJiraAuthModule = XdJiraAuthModule.new(item.name, item.serverUrl)

    override fun wrapEntity(xd: XdJiraAuthModule) = JetPassJiraAuthModule(xd, container)

    override fun setupNewUser(user: XdUser, detail: JiraUserDetails) {
        // When getVisibleName returns null, visibleName keeps whatever value the user already has.
        getVisibleName(detail)?.let { user.visibleName = it }
    }

    // Prefers a non-blank full name, falling back to the login
    private fun getVisibleName(details: JiraUserDetails): String? =
        EmailUtils.trimDomain(details.fullName?.takeIf { it.isNotBlank() } ?: details.login)

    override fun getNewUserLogin(detail: JiraUserDetails): String? = EmailUtils.trimDomain(detail.login)
}
