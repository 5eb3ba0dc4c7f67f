/*
 * Registers attribute-based swimlane settings by entity type, so that a raw Xodus entity of that
 * type is wrapped as an AttributeBasedSwimlaneSettings resource.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeBasedSwimlaneSettings
import jetbrains.youtrack.gaprest.db.XodusDatabase

class AttributeBasedSwimlaneSettingsWrapper : SwimlaneSettingsWrapper {
    override val type: String
        get() = XdAttributeBasedSwimlaneSettings.entityType

    override fun wrapSwimlaneSettings(settings: Entity): SwimlaneSettings {
        return XodusDatabase.wrap(AttributeBasedSwimlaneSettings::class.java, settings)
    }
}
