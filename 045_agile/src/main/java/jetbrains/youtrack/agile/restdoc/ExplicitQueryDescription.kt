/*
 * Lambda that returns fixed documentation text for the board's explicit query setting.
 */
package jetbrains.youtrack.agile.restdoc

val ExplicitQueryDescription: () -> String = { "Issues that match this query will appear on the board. This setting applies only if <code>isExplicit == false</code>." }
