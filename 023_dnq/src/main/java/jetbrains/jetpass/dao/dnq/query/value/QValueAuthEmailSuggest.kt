package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact

import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.util.entityType

/**
 * Unlike login suggestions, this passes true to canReadAll, so a narrower read right is not
 * enough.
 */
internal val QValueAuthEmailSuggest: SuggestBuilder<XdEmailContact>.() -> Unit = {
    // Suggestions are only visible to those allowed to read all users in full
    filterIsReadable = {
        if (daoContainer.jetPassUserDAO.security.canReadAll(true)) this
        else XdEmailContact::class.java.entityType.emptyQuery()
    }
}
