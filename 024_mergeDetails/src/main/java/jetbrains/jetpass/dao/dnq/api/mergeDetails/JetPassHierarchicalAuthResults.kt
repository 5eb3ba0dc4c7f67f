/*
 * Presents stored authentication results as HierarchicalAuthResults. Each property opens a DAO
 * transaction through the container and converts the stored records into wrapper objects, so every
 * read queries again and returns new instances. Because this is a data class, equality depends
 * only on the record and the container.
 */
package jetbrains.jetpass.dao.dnq.api.mergeDetails

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.login.AuthAttempt
import jetbrains.jetpass.api.authority.login.AuthHubCredentials
import jetbrains.jetpass.api.authority.login.FoundUser
import jetbrains.jetpass.api.authority.login.HierarchicalAuthResults
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.authority.JetPassUser
import jetbrains.jetpass.dao.dnq.api.authority.login.JetPassAuthAttempt
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.userManagement.persistence.dnq.login.XdAuthResults
import kotlinx.dnq.query.asSequence

data class JetPassHierarchicalAuthResults(val xd: XdAuthResults, val daoContainer: JetPassDAOContainer) : HierarchicalAuthResults {
    override val foundUsers: Iterable<FoundUser>
        get() =  daoContainer.daoTransaction {
            // Found users get the same container, so their own property reads can open
            // transactions later.
            xd.foundUsers.asSequence().map { JetPassAuthFoundUser(it, daoContainer) }.toList()
        }

    override val noUserAttempts: Iterable<AuthAttempt>
        get() = daoContainer.daoTransaction {
            xd.noUserAttempts.map { JetPassAuthAttempt(it, daoContainer) }.toList()
        }

    override val hashedCoreCredentials: AuthHubCredentials?
        get() = daoContainer.daoTransaction {
            // Yields null when the results hold no core credentials. The credentials wrapper takes
            // no container and opens its own transaction for each field.
            xd.coreCredentials?.let { JetPassAuthHubCredentials(it) }
        }

    override val owner: User
        get() = daoContainer.daoTransaction {
            JetPassUser(xd.owner, daoContainer)
        }
    override val targetUser: User
        get() = daoContainer.daoTransaction {
            JetPassUser(xd.targetUser, daoContainer)
        }
}
