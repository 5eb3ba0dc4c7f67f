/*
 * Removes default roles marked broken, then makes default role keys and names unique within each
 * service, ignoring case. Roles are grouped by lowercased key and by lowercased name. In each
 * group with more than one role, the first role keeps its value and every later one gets a
 * numbered suffix that no role in the service already uses.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdDefaultRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.iterator
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList

class FixBrokenDefaultRoleKeyAndNameIndex : MigrationImpl() {

    override fun apply() {
        deleteBrokenDefaultRoles()
        XdService.all().toList().forEach { service ->
            val keyGrouped = hashMapOf<String, MutableList<XdDefaultRole>>()
            val nameGrouped = hashMapOf<String, MutableList<XdDefaultRole>>()
            for (role in service.defaultRoles) {
                // Lowercasing puts keys that differ only in case, such as "Admin" and "admin",
                // into one group.
                val key = role.key.toLowerCase()
                val sameKeys = keyGrouped.getOrPut(key, { arrayListOf() })
                sameKeys.add(role)

                val name = role.name.toLowerCase()
                val sameName = nameGrouped.getOrPut(name, { arrayListOf() })
                sameName.add(role)
            }

            keyGrouped.values.forEach { same ->
                if (same.size > 1) {
                    // The counter is shared across the group and incremented before use, so tries
                    // start at 2. For "admin", "Admin" and "ADMIN", the last two become "Admin-2"
                    // and "ADMIN-3"; if one of those keys already exists, the counter moves on to
                    // the next number.
                    var uniqueSuffix = 1

                    same.drop(1).forEach { currentRole ->
                        while (true) {
                            val uniqueKey = "${currentRole.key}-${++uniqueSuffix}"
                            val conflicting = service.defaultRoles.firstOrNull((XdDefaultRole::key eq uniqueKey))

                            if (conflicting == null) {
                                currentRole.key = uniqueKey
                                break
                            }
                        }

                    }
                }
            }

            nameGrouped.values.forEach { same ->
                if (same.size > 1) {
                    var uniqueSuffix = 1

                    same.drop(1).forEach { currentRole ->
                        while (true) {
                            // Names follow the same scheme but with a space, so a second "Viewer"
                            // becomes "Viewer 2".
                            val uniqueName = "${currentRole.name} ${++uniqueSuffix}"
                            val conflicting = service.defaultRoles.firstOrNull((XdDefaultRole::name eq uniqueName))

                            if (conflicting == null) {
                                currentRole.name = uniqueName
                                break
                            }
                        }

                    }
                }
            }

        }
    }

    /**
     * Collects default roles from all services whose broken value is non-null and deletes them.
     * The session is flushed only when at least one role was deleted.
     */
    fun deleteBrokenDefaultRoles() {
        val rolesToDelete = XdService.all()
                .flatMapDistinct(XdService::defaultRoles)
                .query(XdDefaultRole::broken ne null as String?).toList()

        if (rolesToDelete.any()) {
            for (defaultRole in rolesToDelete) {
                defaultRole.delete()
            }
            DnqUtils.getCurrentTransientSession().flush()
        }
    }
}
