/*
 * Holds a role's name and its set of permissions, which is stored as one comma-joined string of
 * permission names and rebuilt from that string on each read. When the entity type is set up, four
 * roles are created, each only if no role with that name exists yet (the name is matched ignoring
 * case). Their permission sets nest: reporter adds to observer, developer adds to reporter, and
 * admin gets every Permission value.
 */
package jetbrains.youtrack.persistent.security

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.TrackerStore
import jetbrains.youtrack.core.security.Permission
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/** A named set of permissions. */
class XdRole(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdRole>(TrackerStore) {
        const val ADMIN = "Admin"
        const val DEVELOPER = "Developer"
        const val REPORTER = "Reporter"
        const val OBSERVER = "Observer"

        /**
         * Scans every role in memory and compares ignoring case, so "admin" finds "Admin".
         */
        fun findByName(name: String): XdRole? = all().asSequence().firstOrNull { it.name.equals(name, ignoreCase = true) }

        /** The roles a new store starts with. */
        override fun initEntityType() {
            val observer = setOf(Permission.READ_PROJECT, Permission.READ_ISSUE, Permission.VIEW_WATCHERS, Permission.VIEW_VOTERS, Permission.READ_WORK_ITEM,
                    Permission.READ_USER, Permission.READ_USERGROUP, Permission.READ_PROFILE)
            val reporter = observer + setOf(Permission.CREATE_ISSUE, Permission.CREATE_COMMENT, Permission.UPDATE_COMMENT,
                    Permission.DELETE_COMMENT, Permission.CREATE_ATTACHMENT_ISSUE, Permission.DELETE_ATTACHMENT_ISSUE,
                    Permission.UPDATE_PROFILE, Permission.SHARE_WATCH_FOLDER,
                    Permission.CREATE_WATCH_FOLDER, Permission.UPDATE_WATCH_FOLDER, Permission.DELETE_WATCH_FOLDER)
            val developer = reporter + setOf(Permission.UPDATE_ISSUE, Permission.PRIVATE_READ_ISSUE, Permission.PRIVATE_UPDATE_ISSUE,
                    Permission.READ_NOT_OWN_PROFILE, Permission.READ_ROLE)
            // This runs at each setup, and findByName keeps it from adding a second role with the
            // same name. A role that already exists keeps its stored permissions, even when they
            // differ from these sets.
            listOf(ADMIN to Permission.values().toSet(), DEVELOPER to developer, REPORTER to reporter, OBSERVER to observer).forEach { (n, p) ->
                if (findByName(n) == null) {
                    new {
                        name = n
                        permissions = p
                    }
                }
            }
        }
    }

    var name by xdRequiredStringProp(unique = true, trimmed = true)
    var description by xdStringProp()
    private var permissionNames by xdStringProp()

    /**
     * The getter splits on commas, drops empty pieces and silently skips names that match no
     * Permission, so "READ_ISSUE,,GONE" gives {READ_ISSUE}. A null or empty string gives an empty
     * set.
     */
    var permissions: Set<Permission>
        get() = permissionNames.orEmpty().split(',').filter { it.isNotEmpty() }
                .mapNotNull { n -> Permission.values().firstOrNull { it.name == n } }.toSet()
        set(value) {
            // Names are written in the set's iteration order, and an empty set stores an empty
            // string.
            permissionNames = value.joinToString(",") { it.name }
        }

    /**
     * Each call rebuilds the whole set from the stored string.
     */
    fun hasPermission(permission: Permission): Boolean = permission in permissions
}
