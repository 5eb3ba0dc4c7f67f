package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberContact

import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.util.entityType

/**
 * Uses canReadAll(true), like email suggestions; without it, an empty query of the same type is
 * returned.
 */
internal val QValueJabberSuggest: SuggestBuilder<XdJabberContact>.() -> Unit = {
    // Suggestions are only visible to those allowed to read all users in full
    filterIsReadable = {
        if (daoContainer.jetPassUserDAO.security.canReadAll(true)) this
        else XdJabberContact::class.java.entityType.emptyQuery()
    }
}
