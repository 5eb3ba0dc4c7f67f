/*
 * Registers a Spring component that describes how XdPermission entities can be searched and
 * sorted. The init block fills inherited primaryFields and identityFields and registers sort keys,
 * then maps each query keyword to a QValue type and a lambda. Each lambda turns the parsed value
 * into a permission set, mostly by filtering XdPermission.all() on one stored property.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.dao.dnq.query.value.QValue
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.util.getDBName
import org.springframework.stereotype.Component

@Component
class PermissionFieldExecutorBundle : XdFieldExecutorBundle<XdPermission>(XdPermission) {
    init {
        primaryFields.addAll(listOf("is", "name", "operation", "entityType"))
        identityFields.addAll(listOf("id", "key", "name"))

        sort(XdPermission::key)
        sort(XdPermission::name)
        sort(XdPermission::entityType)
        // operationType is sorted under the public name "operation", which matches the "operation"
        // query keyword below.
        sort(XdPermission::operationType, "operation")

        queryUUID(XdPermission, "Permission")

        query(XdPermission::key.name, QValue.permissionKey, "Permission with the given key") {
            // eq matches on the stored property name from getDBName rather than the Kotlin
            // property name.
            XdPermission.all().query(eq(XdPermission::key.getDBName(XdPermission::class), it))
        }

        query(XdPermission::name.name, QValue.permissionName, "Permission with the given name") {
            XdPermission.all().query(eq(XdPermission::name.getDBName(XdPermission::class), it))
        }

        query(XdPermission::entityType.name, QValue.permissionEntityType, "Permissions for the given entityType") {
            XdPermission.all().query(eq(XdPermission::entityType.getDBName(XdPermission::class), it))
        }

        query("operation", QValue.permissionOperation, "Permissions for the given operation") {
            XdPermission.all().query(eq(XdPermission::operationType.getDBName(XdPermission::class), it))
        }

        query(XdPermission::service.name, QValue.service, "Permissions provided by the given service") {
            // service is matched by the property reference as a link, not by a stored name.
            XdPermission.all().query(eq(XdPermission::service, it))
        }

        query("role", QValue.role, "Permissions of the given role") {
            // This result comes from the given role's own permissions, not from a filter over all
            // permissions.
            it.permissions
        }

        queryIs("global", "All global permissions") {
            // Only permissions whose stored global flag equals true match.
            XdPermission.all().query(eq(XdPermission::global.getDBName(XdPermission::class), true))
        }
    }
}
