package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.exodus.query.NodeBase
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.api.authority.UserDAO
import jetbrains.jetpass.dao.api.permissionCache.PermissionCache
import jetbrains.jetpass.dao.api.permissionCache.PermissionQuery
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.dao.dnq.api.resolveOrNull
import jetbrains.jetpass.dao.dnq.api.wrap
import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.service.api.builtin.BuiltinPermission
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.query.eq

/**
 * Users. New users get a unique login made from the one asked for; merging folds several users
 * into the first one.
 */
class JetPassUserDAO(container: JetPassDAOContainer) : JetPassAuthorityHolderMutableDAO<User, XdBaseUser>(container), UserDAO {

    private val permissionCache: PermissionCache by bean()

    override val entityType get() = XdBaseUser
    override val apiType get() = User::class.java
    override val security = JetPassUserSecurity()
    override val queryExecutor = QueryExecutor(XdBaseUser, security)

    override val keyFields: Map<String, (User) -> Any?>
        get() = mapOf("login" to { user: User -> user.login })

    override fun wrapEntity(xd: XdBaseUser): User = JetPassUser(xd, container)

    override fun resolveOrNull(id: String): XdBaseUser? = XdBaseUser.resolve(id)

    override fun canCreate(item: User?): Boolean = hasPermissionToCreate()

    private fun hasPermissionToCreate() = jetbrains.jetpass.dao.dnq.api.security.hasPermission(BuiltinPermission.createUserPermissionKey)

    override fun createEntity(item: User): XdBaseUser {
        val login = item.login ?: throw EmptyFieldException(User::class.java.simpleName, "login")
        return XdUser.new(login, item.name ?: login)
    }

    override fun updateEntity(xd: XdBaseUser, item: User) {
        item.login?.let { if (xd.login != it) xd.login = it }
        item.name?.let { if (xd.visibleName != it) xd.visibleName = it }
        if (xd.banned != item.isBanned) {
            xd.banned = item.isBanned
            xd.banReason = if (item.isBanned) item.banReason else null
        }
        super.updateEntity(xd, item)
    }

    override fun nameFilter(name: String): NodeBase = XdBaseUser::login eq name

    override fun getPermissionQuery(authorityHolderId: String): PermissionQuery = permissionCache.user(authorityHolderId)

    /**
     * Folds the other users into the first: their details, groups, roles and ids move to it, and
     * the given fields are set on it.
     */
    override fun merge(users: Iterable<User>, login: String?, name: String?, email: String?, jabber: String?,
                       banned: Boolean?, twoFactorAuthentication: Boolean?): User = daoTransaction(container) {
        val xdUsers = users.map { user ->
            user.resolveOrNull(this) as? XdUser ?: throw ItemNotFoundException(User::class.java.simpleName, user.id)
        }
        val target = xdUsers.firstOrNull() ?: throw EmptyFieldException(User::class.java.simpleName, "users")
        val others = xdUsers.drop(1)
        others.forEach { it.checkDeletableUser() }
        val twoFactorUser = if (twoFactorAuthentication == true) xdUsers.firstOrNull { it.twoFactorAuthentication != null } else null
        target.merge(others, login, name, email, null, jabber, banned, twoFactorUser)
        target.wrap(this)
    }

    private fun XdUser.checkDeletableUser() {
        if (!security.canDelete(this)) {
            jetbrains.jetpass.dao.dnq.api.throwSecurityException("DELETE", wrap(this@JetPassUserDAO), this@JetPassUserDAO)
        }
    }
}
