package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.link.OnDeletePolicy.CASCADE
import kotlinx.dnq.link.OnDeletePolicy.CLEAR
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/**
 * The right to do an operation on an entity type of a service. Global permissions are granted in
 * the global project only; implied permissions come with this one.
 */
class XdPermission(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdPermission>("JPPermission") {
        /**
         * A null key leaves key unset; as a required property it must be set before the flush.
         */
        fun new(key: String?): XdPermission = new { key?.let { this.key = it } }
    }

    /**
     * Unique across all services, not only within one.
     */
    var key by xdRequiredStringProp(unique = true, trimmed = true)
    var name by xdRequiredStringProp(trimmed = true)
    var description by xdStringProp()
    var entityType by xdStringProp()
    var operation by xdStringProp()
    var global by xdBooleanProp()
    /**
     * Paired with XdService.permissions: deleting the service deletes the permission, deleting the
     * permission only drops it from the service.
     */
    var service: XdService? by xdLink0_1(XdService::permissions, onDelete = CLEAR, onTargetDelete = CASCADE)
    /**
     * Deleting an implied permission only drops it from this list.
     */
    val impliedPermissions: XdMutableQuery<XdPermission> by xdLink0_N(XdPermission, onDelete = CLEAR, onTargetDelete = CLEAR)

    /** The operation's kind (read, update, ...); the same as operation. */
    var operationType: String?
        get() = operation
        set(value) {
            operation = value
        }

    override val presentation: String
        get() = name
}
