/*
 * Works like the login pattern, but takes values from the fullName property of Jira user details
 * under the "{userJiraName}" placeholder.
 */
package jetbrains.jetpass.auth.module.jira.dnq.query

import jetbrains.jetpass.auth.module.jira.dnq.xd.XdJiraUserDetails
import jetbrains.jetpass.dao.dnq.query.value.PropertyValuePattern
import jetbrains.jetpass.dao.dnq.query.value.daoContainer
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.util.entityType

val userJiraNameQueryFieldValuePattern = PropertyValuePattern(
    "{userJiraName}",
    "Jira names",
    XdJiraUserDetails::class.java.entityType,
    XdJiraUserDetails::fullName,
    {
        // If canReadAll(false) is false, this returns an empty query, so no name is readable; if
        // it is true, the query passes through untouched.
        filterIsReadable = {
            val canReadAll = daoContainer.jetPassUserDAO.security.canReadAll(false)

            if (canReadAll) this else XdJiraUserDetails::class.java.entityType.emptyQuery()
        }
    }
)
