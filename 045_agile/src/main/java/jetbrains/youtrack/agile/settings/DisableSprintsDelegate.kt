/*
 * Stores the board's sprints-disabled flag on the backing entity. Turning the flag on also clears
 * the sprint sync field and the default sprint, so no sprint selection outlives the switch.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlin.reflect.KProperty

class DisableSprintsDelegate(private val settings: SprintsSettings) : PropertyDelegate<DatabaseEntity, Boolean>() {
    /**
     * An unset stored value reads as false.
     */
    override fun getValue(thisRef: DatabaseEntity, property: KProperty<*>): Boolean =
            thisRef.entity.getProperty(name(property)) as Boolean? ?: false

    override fun setValue(thisRef: DatabaseEntity, property: KProperty<*>, value: Boolean) {
        if (value) {
            settings.sprintSyncField = null
            settings.defaultSprint = null
        }
        thisRef.entity.setProperty(name(property), value)
    }
}
