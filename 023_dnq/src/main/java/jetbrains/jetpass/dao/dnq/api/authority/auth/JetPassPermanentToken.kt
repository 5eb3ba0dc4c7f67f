package jetbrains.jetpass.dao.dnq.api.authority.auth

import jetbrains.jetpass.api.authority.auth.PermanentToken
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdPermanentToken

/**
 * A token a user made for scripts, valid until it is deleted; its secret is held only by the object that made it.
 */
class JetPassPermanentToken(val xd: XdPermanentToken, val container: JetPassDAOContainer, override val token: String? = null) : PermanentToken {
    /**
     * Each read opens its own transaction; token is set only when the wrapper is made with it and
     * is otherwise null.
     */
    override val id: String
        get() = daoTransaction(container) { xd.uuid }

    override val name: String?
        get() = daoTransaction(container) { xd.name }
}
