/*
 * Adapts a stored found-user record to the FoundUser interface. Each property read opens a legacy
 * transaction and builds new wrapper objects from the record, so callers get fresh instances every
 * time.
 */
package jetbrains.jetpass.dao.dnq.api.mergeDetails

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.login.AuthAttempt
import jetbrains.jetpass.api.authority.login.FoundUser
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassUUIDItem
import jetbrains.jetpass.dao.dnq.api.authority.JetPassUser
import jetbrains.jetpass.dao.dnq.api.authority.login.JetPassAuthAttempt
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.login.XdAuthFoundUser
import kotlinx.dnq.query.asSequence

class JetPassAuthFoundUser(xd: XdAuthFoundUser, daoContainer: JetPassDAOContainer) : JetPassUUIDItem<XdAuthFoundUser>(xd, daoContainer), FoundUser {
    override val user: User
        get() = legacyTransactional { JetPassUser(xd.user, container) }
    override val attempts: Iterable<AuthAttempt>
        get() = legacyTransactional {
            // toList reads every attempt while the transaction is still open, so the caller gets a
            // finished list rather than a lazy sequence over the query.
            xd.attempts.asSequence().map { JetPassAuthAttempt(it, container) }.toList()
        }
}
