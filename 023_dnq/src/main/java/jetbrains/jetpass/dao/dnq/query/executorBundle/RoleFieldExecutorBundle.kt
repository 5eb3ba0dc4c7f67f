/*
 * Configures, when constructed, how XdRole entities can be sorted, identified and filtered, by
 * registering field names, value types, descriptions and query-building lambdas with the
 * XdFieldExecutorBundle base class.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.exodus.query.LinkNotNull
import jetbrains.jetpass.dao.dnq.query.value.QValue
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.util.getDBName
import org.springframework.stereotype.Component

@Component
class RoleFieldExecutorBundle : XdFieldExecutorBundle<XdRole>(XdRole) {
    init {
        primaryFields.add(XdRole::name.name)
        // The name field is registered both as a primary field and as an identity field.
        identityFields.addAll(listOf(XdRole::id.name, XdRole::name.name))

        sort(XdRole::key)

        sort(XdRole::name)

        queryUUID(XdRole, "Role")

        queryPropertyEquals(XdRole::key, QValue.roleKey, "Role with the given key")

        queryPropertyEquals(XdRole::name, QValue.roleName, "Role with the given name")

        // Each given permission becomes a query of roles linking to it, and
        // distinctUnionForPermissions combines those queries.
        query("permission", QValue.permission, "Roles that includes the given permission") { permissions ->
            permissions.distinctUnionForPermissions(XdRole) {
                XdRole.all().query(XdRole::permissions contains it)
            }
        }

        // The permission is looked up by key only within the given service; an unknown key yields
        // an empty query instead of null.
        tuple(
            "permission",
            "Roles that includes the given permission",
            "key" to QValue.permissionKey,
            "service" to QValue.service
        ) { permissionKey, service ->
            service.permissions.firstOrNull(XdPermission::key eq permissionKey)?.let {
                XdRole.all().query(XdRole::permissions contains it)
            } ?: XdRole.emptyQuery()
        }

        // Returns the service's own serviceRoles query directly.
        tuple("permission", "Roles that have at least one permission from service", "service" to QValue.service) {
            it.serviceRoles
        }

        // Roles are never teams, so this filter matches nothing
        queryIs("team", "Roles that are team", true) { XdRole.emptyQuery() }

        queryHas("permission", "Roles with some permissions", false) {
            // getDBName gives the stored link name of permissions, so LinkNotNull keeps roles with
            // at least one permission link.
            XdRole.all().query(LinkNotNull(XdRole::permissions.getDBName(XdRole)))
        }
    }
}
