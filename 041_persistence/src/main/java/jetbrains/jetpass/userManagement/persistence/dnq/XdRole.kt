package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.link.OnDeletePolicy.CLEAR
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.query
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/** A named set of permissions, given to holders in projects. Keys and names are unique. */
class XdRole(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdRole>("JPRole") {
        /**
         * The name defaults to the key: new("admin") gives key and name "admin". Both are unique,
         * so a second role reusing either fails the flush.
         */
        fun new(key: String, name: String = key): XdRole = new {
            this.key = key
            this.name = name
        }

        /** The roles that grant the permission. */
        fun byPermission(permission: XdPermission): XdQuery<XdRole> = query(XdRole::permissions contains permission)
    }

    /**
     * Stored trimmed, so uniqueness is checked on the trimmed value.
     */
    var key by xdRequiredStringProp(unique = true, trimmed = true)
    var name by xdRequiredStringProp(unique = true, trimmed = true)
    var description by xdStringProp()

    /** Whether the role can be given only in the global project. */
    var global by xdBooleanProp()

    /**
     * Deleting a role or a permission only unlinks them; neither deletes the other.
     */
    val permissions: XdMutableQuery<XdPermission> by xdLink0_N(XdPermission, onDelete = CLEAR, onTargetDelete = CLEAR)

    override val presentation: String
        get() = name
}
