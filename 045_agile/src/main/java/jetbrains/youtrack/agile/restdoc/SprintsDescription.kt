/*
 * Lambda that returns fixed documentation text for the sprints configuration as a whole.
 */
package jetbrains.youtrack.agile.restdoc

val SprintsDescription: () -> String = { "Describes sprints configuration." }
