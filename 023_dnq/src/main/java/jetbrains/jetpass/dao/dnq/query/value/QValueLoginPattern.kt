package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.jetpass.userManagement.persistence.dnq.XdLoginUserDetails

import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.util.entityType

/**
 * Returns the query unchanged only when canReadAll(false) passes; otherwise an empty query of the
 * same entity type hides every login.
 */
internal val QValueLoginPattern: SuggestBuilder<XdLoginUserDetails>.() -> Unit = {
    // Suggestions are only visible to those allowed to read all users
    filterIsReadable = {
        if (daoContainer.jetPassUserDAO.security.canReadAll(false)) this
        else XdLoginUserDetails::class.java.entityType.emptyQuery()
    }
}
