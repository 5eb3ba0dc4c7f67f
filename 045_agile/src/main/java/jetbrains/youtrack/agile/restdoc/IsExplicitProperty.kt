/*
 * Reference that reads isExplicit, the flag that several descriptions here name as their
 * condition.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.agile.settings.SprintsSettings

val IsExplicitProperty: SprintsSettings.() -> Boolean = SprintsSettings::isExplicit
