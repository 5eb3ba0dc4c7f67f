/*
 * Defines a plugged migration step that passes migrateWidgets the old investigations widget type,
 * the new type, and a function that builds each new config from an old one. Only the TeamCity
 * service, found by its stored id, and the refresh period carry over.
 */
package jetbrains.hub.server.migration.widget

import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.migration.MigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

class ReplaceOldTeamCityInvestigationsWidget(override var previousMigration: MigrationImpl) : PluggedMigrationImpl() {
    override fun apply() {
        migrateWidgets("widget-teamcity-investigations", "teamcity-investigations") {
            oldConfig ->
            // the old config keeps the service either as an object with an id or as a plain id
            val serviceId = (oldConfig get "service" get "id") as? String ?: (oldConfig get "service") as? String
            // An unmatched uuid leaves service null, so name and homeUrl are written as null next
            // to the copied id.
            val service = XdService.query(XdService::uuid eq serviceId).firstOrNull()
            json {
                "teamcityService" - json {
                    "id" - serviceId
                    "name" - service?.name
                    "homeUrl" - service?.homeUrl
                }
                "refreshPeriod" - (oldConfig get "refreshPeriod")
            }
        }
    }
}
