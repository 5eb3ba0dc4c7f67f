/*
 * Lambda that returns fixed documentation text for the board's list of configuration errors.
 */
package jetbrains.youtrack.agile.restdoc

val ConfigErrorsDescription: () -> String = { "List of configuration errors found for this board." }
