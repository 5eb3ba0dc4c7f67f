/*
 * Stores the explicit-sprints flag on the backing entity and clears the conflicting settings
 * before saving it. Turning it on drops the explicit query and sync field, and turning it off
 * drops the default sprint.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlin.reflect.KProperty

class IsExplicitDelegate(private val settings: SprintsSettings) : PropertyDelegate<DatabaseEntity, Boolean>() {
  /**
   * An unset stored value reads as false.
   */
  override fun getValue(thisRef: DatabaseEntity, property: KProperty<*>): Boolean =
    thisRef.entity.getProperty(name(property)) as Boolean? ?: false

  override fun setValue(thisRef: DatabaseEntity, property: KProperty<*>, value: Boolean) {
    if (value) {
      settings.explicitQuery = null
      settings.sprintSyncField = null
    } else {
      settings.defaultSprint = null
    }

    thisRef.entity.setProperty(name(property), value)
  }
}
