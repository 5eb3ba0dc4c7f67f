/*
 * Defines a query value pattern, keyed by the {userGoogleName} placeholder, that matches users by
 * the full name stored in their Google user details.
 */
package jetbrains.jetpass.auth.module.google.dnq.query

import jetbrains.jetpass.auth.module.google.dnq.xd.XdGoogleUserDetails
import jetbrains.jetpass.dao.dnq.query.value.PropertyValuePattern
import jetbrains.jetpass.dao.dnq.query.value.daoContainer
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.util.entityType

val userGoogleNameQueryFieldValuePattern = PropertyValuePattern(
    "{userGoogleName}",
    "Google names",
    XdGoogleUserDetails::class.entityType,
    XdGoogleUserDetails::fullName
) {
    filterIsReadable = {
        if (daoContainer.jetPassUserDAO.security.canReadAll(false)) {
            this
        } else {
            XdGoogleUserDetails::class.entityType.emptyQuery()
        }
    }
}
