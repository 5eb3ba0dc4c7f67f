package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.link.OnDeletePolicy.CLEAR
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/**
 * A role a service asks for: made into a real role when the service is registered. Keys and names
 * are unique within the service.
 */
class XdDefaultRole(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdDefaultRole>("JPDefaultRole")

    /**
     * The parent service: deleting it deletes the default role.
     */
    var service: XdService by xdParent(XdService::defaultRoles)
    var key by xdRequiredStringProp(trimmed = true)
    var name by xdRequiredStringProp(trimmed = true)
    var description by xdStringProp()

    /** Set on roles of an index that an old migration could not repair; those roles are dropped. */
    var broken by xdStringProp()

    /**
     * Cleared both ways: deleting a permission only drops it from the role, and deleting the role
     * leaves the permission.
     */
    val permissions: XdMutableQuery<XdPermission> by xdLink0_N(XdPermission, onDelete = CLEAR, onTargetDelete = CLEAR)

    override val presentation: String
        get() = name
}
