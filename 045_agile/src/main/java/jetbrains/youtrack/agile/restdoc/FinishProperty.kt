/*
 * Reference that reads a sprint's finish as a nullable Long, so an unset end date yields null.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.agile.sprint.Sprint

val FinishProperty: Sprint.() -> Long? = Sprint::finish
