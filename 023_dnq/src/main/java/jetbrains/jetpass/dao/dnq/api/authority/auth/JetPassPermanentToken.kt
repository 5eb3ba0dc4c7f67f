package jetbrains.jetpass.dao.dnq.api.authority.auth

import jetbrains.jetpass.api.authority.auth.PermanentToken
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdPermanentToken

/**
 * A token a user made for scripts, valid until it is deleted.
 */
class JetPassPermanentToken(val xd: XdPermanentToken, val container: JetPassDAOContainer) : PermanentToken {
    override val id: String
        get() = daoTransaction(container) { xd.uuid }
}
