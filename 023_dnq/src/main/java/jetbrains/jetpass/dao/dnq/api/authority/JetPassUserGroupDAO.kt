/*
 * Maps user groups between the API and the store. `createEntity` requires a name and links the new
 * group under the item's parent, if it names one. `updateEntity` copies the changed fields and
 * then calls the shared authority-holder update. Membership changes resolve the group through this
 * DAO and the user through the user DAO, all inside one transaction. Read, create and delete
 * rights come from `JetPassUserGroupSecurity`.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.exodus.query.NodeBase
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dao.api.permissionCache.PermissionCache
import jetbrains.jetpass.dao.api.permissionCache.PermissionQuery
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.dao.dnq.api.resolveOrNull
import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup
import kotlinx.dnq.query.eq

/**
 * Groups of users; a group may sit inside another group.
 */
class JetPassUserGroupDAO(container: JetPassDAOContainer) : JetPassAuthorityHolderMutableDAO<UserGroup, XdBaseUserGroup>(container) {

    /**
     * Supplies each group's permission query in `getPermissionQuery`.
     */
    private val permissionCache: PermissionCache by bean()

    override val entityType get() = XdBaseUserGroup
    override val apiType get() = UserGroup::class.java
    override val security = JetPassUserGroupSecurity()
    override val queryExecutor = QueryExecutor(XdBaseUserGroup, security)

    /**
     * The name is the only key field of a group item.
     */
    override val keyFields: Map<String, (UserGroup) -> Any?>
        get() = mapOf("name" to { group: UserGroup -> group.name })

    override fun wrapEntity(xd: XdBaseUserGroup): UserGroup = JetPassUserGroup(xd, container)

    override fun resolveOrNull(id: String): XdBaseUserGroup? = XdBaseUserGroup.resolve(id)

    /**
     * Passing no project means the global create-group permission decides. The item's own parent
     * or project plays no part.
     */
    override fun canCreate(item: UserGroup?): Boolean = security.canCreate(null)

    override fun createEntity(item: UserGroup): XdBaseUserGroup {
        // A name is required. When the parent resolves, the new group is created under it;
        // otherwise the parent is null.
        val name = item.name ?: throw EmptyFieldException(UserGroup::class.java.simpleName, "name")
        return XdUserGroup.new(name, item.parent?.resolveOrNull(this))
    }

    override fun updateEntity(xd: XdBaseUserGroup, item: UserGroup) {
        // A null name keeps the stored one.
        item.name?.let { if (xd.name != it) xd.name = it }
        // Unlike the name, the description is copied even when null, so a null clears it. The
        // flags are copied whenever they differ.
        if (xd.description != item.description) xd.description = item.description
        if (xd.autoJoin != item.isAutoJoin) xd.autoJoin = item.isAutoJoin
        if (xd.requiredTwoFactorAuthentication != item.isRequiredTwoFactorAuthentication) {
            xd.requiredTwoFactorAuthentication = item.isRequiredTwoFactorAuthentication
        }
        super.updateEntity(xd, item)
    }

    override fun nameFilter(name: String): NodeBase = XdBaseUserGroup::name eq name

    override fun getPermissionQuery(authorityHolderId: String): PermissionQuery = permissionCache.group(authorityHolderId)

    fun addUser(groupId: String, userId: String) = daoTransaction(container) {
        // Resolves the group through this DAO and the user through the user DAO, then adds the
        // user within the same transaction.
        resolve(groupId, true).addUser(container.jetPassUserDAO.resolve(userId))
    }

    fun removeUser(groupId: String, userId: String) = daoTransaction(container) {
        // Resolves the group and the user the same way as `addUser`.
        resolve(groupId, true).removeUser(container.jetPassUserDAO.resolve(userId))
    }
}
