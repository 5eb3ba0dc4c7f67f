/*
 * Unbound reference that reads isDefault from whichever Sprint it is invoked on.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.agile.sprint.Sprint

val IsDefaultProperty: Sprint.() -> Boolean = Sprint::isDefault
