package jetbrains.jetpass.dao.dnq.api.authority.auth

import jetbrains.jetpass.api.authority.auth.ApprovedScope
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdApprovedScope

/**
 * The services a user let a client reach without asking again.
 */
class JetPassApprovedScope(val xd: XdApprovedScope, val container: JetPassDAOContainer) : ApprovedScope {
    /**
     * Opens its own transaction, so the id can be read outside one.
     */
    override val id: String
        get() = daoTransaction(container) { xd.uuid }
}
