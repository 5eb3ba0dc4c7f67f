/*
 * Exposes a stored Jira user-details entity through the JiraUserDetails interface, reading each
 * value from the entity inside legacyTransactional so every read runs in a transaction.
 */
package jetbrains.jetpass.auth.module.jira.dnq.dao

import jetbrains.jetpass.auth.module.jira.dnq.xd.XdJiraAuthModule
import jetbrains.jetpass.auth.module.jira.dnq.xd.XdJiraUserDetails
import jetbrains.jetpass.auth.module.jira.rest.client.api.JiraUserDetails
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.authority.details.JetPassBaseUserDetails
import jetbrains.jetpass.dnq.legacyTransactional

class JetPassJiraUserDetails(xdDetails: XdJiraUserDetails, daoContainer: JetPassDAOContainer) :
    JetPassBaseUserDetails<XdJiraUserDetails>(xdDetails, daoContainer),
    JiraUserDetails {

    override fun getLogin(): String? = legacyTransactional { xd.login }
    override val fullName: String? get() = legacyTransactional { xd.fullName }
    /**
     * The cast requires the details' authSetting to be an XdJiraAuthModule; any other module type,
     * or null, fails the cast and throws.
     */
    fun getChangePasswordUrl(): String? =
        legacyTransactional { (xd.authSetting as XdJiraAuthModule).changePasswordURL }

}
