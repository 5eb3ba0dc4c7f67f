/*
 * Declares the query fields for filtering default roles. Sorting is by key and name, and the
 * filters cover UUID, key, name and contained permissions. The team filter always yields an empty
 * query, and another filter finds roles that have any permission.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.dao.dnq.query.value.QValue
import jetbrains.jetpass.userManagement.persistence.dnq.XdDefaultRole
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.query
import org.springframework.stereotype.Component

@Component
class DefaultRoleFieldExecutorBundle : XdFieldExecutorBundle<XdDefaultRole>(XdDefaultRole) {

    init {
        sort(XdDefaultRole::key)
        sort(XdDefaultRole::name)

        queryUUID(XdDefaultRole, "Service default role")
        queryPropertyEquals(XdDefaultRole::key, QValue.value, "Default roles with the given key")
        queryPropertyEquals(XdDefaultRole::name, QValue.value, "Default roles with the given name")
        // Each requested permission gets its own query for roles that contain it.
        // distinctUnionForPermissions then merges those results, so a role holding several of the
        // given permissions appears once.
        query("permission", QValue.permission, "Default roles that include the given permission") { permissions ->
            permissions.distinctUnionForPermissions(XdDefaultRole) { permission ->
                XdDefaultRole.all().query(contains(XdDefaultRole::permissions, permission))
            }
        }
        // Default roles are never team roles
        queryIs("team", "Roles that are team", true) {
            XdDefaultRole.emptyQuery()
        }
        queryHasAny(XdDefaultRole::permissions, "Default roles with some permissions", "permission")
    }
}
