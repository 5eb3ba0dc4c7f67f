/*
 * Maps the issue-based swimlane entity type to a factory that wraps a raw Xodus entity as
 * IssueBasedSwimlaneSettings.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.swimlane.XdIssueBasedSwimlaneSettings
import jetbrains.youtrack.gaprest.db.XodusDatabase

class IssueBasedSwimlaneSettingsWrapper : SwimlaneSettingsWrapper {

    override val type: String
        get() = XdIssueBasedSwimlaneSettings.entityType

    override fun wrapSwimlaneSettings(settings: Entity) = XodusDatabase.wrap(IssueBasedSwimlaneSettings::class.java, settings) as SwimlaneSettings
}
