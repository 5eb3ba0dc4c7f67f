/*
 * Lambda that returns fixed documentation text for the board's list of configuration warnings.
 */
package jetbrains.youtrack.agile.restdoc

val ConfigWarningsDescription: () -> String = { "List of configuration-related warnings found for this board." }
