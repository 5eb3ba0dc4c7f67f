/*
 * Lambda that returns constant documentation text about cards sharing several sprints.
 */
package jetbrains.youtrack.agile.restdoc

val CardOnSeveralSprintsDescription: () -> String = { "If true, cards can be present on several sprints of this board." }
