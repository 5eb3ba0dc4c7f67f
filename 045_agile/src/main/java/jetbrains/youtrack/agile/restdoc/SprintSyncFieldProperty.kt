/*
 * Reference that reads the nullable sprint sync field, typed as the REST CustomField, from the
 * settings.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.charisma.customfields.rest.CustomField
import jetbrains.youtrack.agile.settings.SprintsSettings

val SprintSyncFieldProperty: SprintsSettings.() -> CustomField? = SprintsSettings::sprintSyncField
