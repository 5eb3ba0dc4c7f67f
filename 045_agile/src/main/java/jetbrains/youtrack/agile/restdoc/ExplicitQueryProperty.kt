/*
 * Reference that reads the nullable explicitQuery string, so a missing query comes back as null.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.agile.settings.SprintsSettings

val ExplicitQueryProperty: SprintsSettings.() -> String? = SprintsSettings::explicitQuery
