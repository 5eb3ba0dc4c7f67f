/*
 * Defines a plugged migration step that passes migrateWidgets the old artifacts widget type, the
 * new type, and a function that builds each new config from an old one. The function resolves the
 * TeamCity service record from the stored id, then copies the build type, flags, title, tags and
 * refresh period under new keys.
 */
package jetbrains.hub.server.migration.widget

import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.migration.MigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

class ReplaceOldTeamCityArtifactsWidget(override var previousMigration: MigrationImpl) : PluggedMigrationImpl() {
    override fun apply() {
        migrateWidgets("widget-teamcity-artifacts", "teamcity-build-artifacts-widget") {
            oldConfig ->
            // the old config keeps the service either as an object with an id or as a plain id
            val serviceId = (oldConfig get "service" get "id") as? String ?: (oldConfig get "service") as? String
            // The service is looked up by uuid; when nothing matches, firstOrNull yields null, so
            // name and homeUrl below become null while the id is still copied.
            val service = XdService.query(XdService::uuid eq serviceId).firstOrNull()
            val buildType = oldConfig get "buildTypeId"
            // The build type path turns each colon into " :: ", so "Proj:Sub:Build" becomes "Proj
            // :: Sub :: Build"; a fullText that is not a String gives a null path.
            json {
                "teamcityService" - json {
                    "id" - serviceId
                    "name" - service?.name
                    "homeUrl" - service?.homeUrl
                }
                "buildType" - json {
                    "id" - (buildType get "id")
                    "name" - (buildType get "text")
                    "path" - ((buildType get "fullText") as? String)?.replace(":", " :: ")
                }
                "showLastSuccessful" - (oldConfig get  "lastSuccessful")
                "showLastPinned" - (oldConfig get  "pinned")
                "title" - (oldConfig get "name")
                "tags" - (oldConfig get "filter")
                "refreshPeriod" - (oldConfig get "refreshPeriod")
            }
        }
    }
}
