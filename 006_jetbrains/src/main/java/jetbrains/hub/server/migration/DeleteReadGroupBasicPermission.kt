/*
 * Deletes the permission whose key is the fixed group-read-basic string from the root service's
 * permissions; if no such permission exists, the migration changes nothing.
 */
package jetbrains.hub.server.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdRootService
import jetbrains.jetpass.userManagement.persistence.migration.MigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull

class DeleteReadGroupBasicPermission(override var previousMigration: MigrationImpl) : PluggedMigrationImpl() {
    override fun apply() {
        // firstOrNull returns at most one match, so only one permission is deleted even if several
        // share this key.
        val permission = XdRootService.instance.permissions.firstOrNull(XdPermission::key eq "jetbrains.jetpass.group-read-basic")
        if (permission != null) {
            permission.delete()
        }
    }
}
