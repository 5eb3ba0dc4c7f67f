/*
 * Supplies the plugged login migration for Jira user details, reading each entity's stored login,
 * which may be null.
 */
package jetbrains.jetpass.auth.module.jira.dnq.migration

import jetbrains.jetpass.auth.module.jira.dnq.xd.XdJiraUserDetails
import jetbrains.jetpass.userManagement.persistence.migration.PluggedLoginMigration

class JiraLogin : PluggedLoginMigration<XdJiraUserDetails>(XdJiraUserDetails) {
    override fun getLogin(details: XdJiraUserDetails): String? = details.login
}
