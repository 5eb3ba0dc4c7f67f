package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.toList

/** Marks a default role as broken when an earlier default role of its service has the same key. */
class ValidateDefaultRoleServiceKeyIndex : MigrationImpl() {
    override fun apply() {
        // groupBy keeps list order, so the first role of each key stays unmarked and every later
        // one is marked.
        XdService.all().toList().forEach { service ->
            service.defaultRoles.toList().groupBy { it.key }.values.forEach { same ->
                same.drop(1).forEach { it.broken = "The key ${it.key} is taken by another default role of the service" }
            }
        }
    }
}
