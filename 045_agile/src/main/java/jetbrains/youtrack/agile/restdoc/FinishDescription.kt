/*
 * Lambda that returns fixed text describing the sprint's end timestamp.
 */
package jetbrains.youtrack.agile.restdoc

val FinishDescription: () -> String = { "The end date of the sprint as a timestamp." }
