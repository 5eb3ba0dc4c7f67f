/*
 * Extension-typed getter reference that reads cardOnSeveralSprints from the given sprints
 * settings.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.agile.settings.SprintsSettings

val CardOnSeveralSprintsProperty: SprintsSettings.() -> Boolean = SprintsSettings::cardOnSeveralSprints
