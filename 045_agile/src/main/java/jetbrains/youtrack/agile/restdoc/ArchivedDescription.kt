/*
 * Supplies fixed documentation text for the sprint archived flag through a lambda.
 */
package jetbrains.youtrack.agile.restdoc

val ArchivedDescription: () -> String = { "Indicates whether the sprint is archived." }
