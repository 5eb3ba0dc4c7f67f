/*
 * Getter reference that reads the nullable default sprint, so a null value passes straight through
 * to callers.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.agile.settings.SprintsSettings
import jetbrains.youtrack.agile.sprint.Sprint

val DefaultSprintProperty: SprintsSettings.() -> Sprint? = SprintsSettings::defaultSprint
