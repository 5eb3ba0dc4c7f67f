/*
 * Reference that reads AgileStatus warnings as a nullable list whose element type is left
 * unspecified.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.agile.settings.AgileStatus

val WarningsProperty: AgileStatus.() -> List<*>? = AgileStatus::warnings
