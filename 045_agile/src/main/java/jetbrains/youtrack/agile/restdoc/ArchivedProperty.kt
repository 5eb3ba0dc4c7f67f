/*
 * Unbound reference that reads a sprint's archived flag and can be called as an extension on any
 * Sprint.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.agile.sprint.Sprint

val ArchivedProperty: Sprint.() -> Boolean = Sprint::archived
