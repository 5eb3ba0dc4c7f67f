/*
 * Adds the same authLogin and authName search fields for users, resolving them through Jira user
 * details: each lambda finds details whose login or full name equals the value and returns their
 * owning users.
 */
package jetbrains.jetpass.auth.module.jira.dnq.query

import jetbrains.jetpass.auth.module.jira.dnq.xd.XdJiraUserDetails
import jetbrains.jetpass.dao.dnq.query.executorBundle.XdFieldExecutorBundle
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query
import org.springframework.stereotype.Component

@Component
class JiraUserFieldExecutorBundle : XdFieldExecutorBundle<XdBaseUser>(XdBaseUser) {
    init {
        query("authLogin", userJiraLoginQueryFieldValuePattern, "Users with the given Jira login") {
            val allDetails = XdJiraUserDetails.all()
            // mapDistinct makes a user linked to several matching details appear once in the
            // result.
            allDetails.query(XdJiraUserDetails::login eq it).mapDistinct(XdJiraUserDetails::user)
        }
        query("authName", userJiraNameQueryFieldValuePattern, "Users with the given name provided by Jira") {
            val allDetails = XdJiraUserDetails.all()
            allDetails.query(XdJiraUserDetails::fullName eq it).mapDistinct(XdJiraUserDetails::user)
        }
    }
}
