/*
 * Sets the readability hook for VCS user names. Unless canReadAll(true) passes, the query becomes
 * empty, so these properties suggest nothing.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.jetpass.userManagement.persistence.dnq.XdVCSUserName
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.util.entityType

internal val vcsUserNameSuggest: SuggestBuilder<XdVCSUserName>.() -> Unit = {
    filterIsReadable = {
        if (daoContainer.jetPassUserDAO.security.canReadAll(true)) this
        else XdVCSUserName::class.java.entityType.emptyQuery()
    }
}
