/*
 * Pattern that supplies Jira user detail logins as query values, gated by the user DAO's read-all
 * permission check.
 */
package jetbrains.jetpass.auth.module.jira.dnq.query

import jetbrains.jetpass.auth.module.jira.dnq.xd.XdJiraUserDetails
import jetbrains.jetpass.dao.dnq.query.value.PropertyValuePattern
import jetbrains.jetpass.dao.dnq.query.value.daoContainer
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.util.entityType

val userJiraLoginQueryFieldValuePattern = PropertyValuePattern(
    "{userJiraLogin}",
    "Jira logins",
    XdJiraUserDetails::class.java.entityType,
    XdJiraUserDetails::login,
    {
        // Keeps the incoming query when canReadAll(false) is true; otherwise it swaps in an empty
        // query of the same entity type, so no login is readable.
        filterIsReadable = {
            val canReadAll = daoContainer.jetPassUserDAO.security.canReadAll(false)

            if (canReadAll) this else XdJiraUserDetails::class.java.entityType.emptyQuery()
        }
    }
)
