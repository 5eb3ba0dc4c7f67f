package jetbrains.jetpass.dao.dnq.duplicate.user

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.dao.duplicate.user.DuplicateUser
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.UserDuplicateCluster

class JetPassDuplicateUser(private val xdUser: XdUser,
                           entries: Set<UserDuplicateCluster.Entry>) : DuplicateUser {

    /**
     * Wraps the stored entity through the user DAO inside a transaction, so each call returns a
     * fresh wrapper.
     */
    override val user: User
        get() = legacyTransactional {
            daoContainer.jetPassUserDAO.wrapEntity(xdUser)
        }

    /**
     * The fields whose values the user shares with another user of its cluster, in the order the
     * entries were found.
     */
    override val reasonFields: List<String> = entries.map { it.field }.distinct()

}
