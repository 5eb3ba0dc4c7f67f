/*
 * Lambda that supplies fixed documentation text describing the setting that disables sprints.
 */
package jetbrains.youtrack.agile.restdoc

val DisableSprintsDescription: () -> String = { "If true, agile board has no distinct sprints in UI. However, in API it will look like it has only one active (not-archived) sprint." }
