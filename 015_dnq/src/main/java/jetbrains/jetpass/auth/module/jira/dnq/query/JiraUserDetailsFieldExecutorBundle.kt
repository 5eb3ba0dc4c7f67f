/*
 * Registers two search fields, authLogin and authName, for user details, each matching the given
 * value exactly against the login or full name stored on Jira user details. Spring picks the
 * bundle up as a component, and the base class receives XdBaseUserDetails as the entity type.
 */
package jetbrains.jetpass.auth.module.jira.dnq.query

import jetbrains.jetpass.auth.module.jira.dnq.xd.XdJiraUserDetails
import jetbrains.jetpass.dao.dnq.query.executorBundle.XdFieldExecutorBundle
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.util.entityType
import org.springframework.stereotype.Component

@Component
class JiraUserDetailsFieldExecutorBundle : XdFieldExecutorBundle<XdBaseUserDetails>(XdBaseUserDetails) {
    init {
        query("authLogin", userJiraLoginQueryFieldValuePattern, "User details with given login in Jira", false) {
            // Only Jira details are scanned, and the comparison is exact equality, not a prefix or
            // substring match.
            val allDetails = XdJiraUserDetails::class.java.entityType.all()
            allDetails.query(XdJiraUserDetails::login eq it)
        }
        query("authName", userJiraNameQueryFieldValuePattern, "User details with given name in Jira", false) {
            val allDetails = XdJiraUserDetails::class.java.entityType.all()
            allDetails.query(XdJiraUserDetails::fullName eq it)
        }
    }
}
