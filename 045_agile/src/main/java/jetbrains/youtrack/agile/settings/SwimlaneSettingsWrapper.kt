package jetbrains.youtrack.agile.settings

import jetbrains.exodus.entitystore.Entity

/** Shows stored swimlane settings of one entity type as their REST entity. */
interface SwimlaneSettingsWrapper {
    /**
     * The stored entity type this wrapper handles; it must match exactly.
     */
    val type: String

    fun wrapSwimlaneSettings(settings: Entity): SwimlaneSettings
}
