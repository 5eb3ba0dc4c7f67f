/*
 * Lambda that returns fixed text tying the default sprint to the isExplicit setting.
 */
package jetbrains.youtrack.agile.restdoc

val DefaultSprintDescription: () -> String = { "New cards are added to this sprint by default. This setting applies only if <code>isExplicit == true</code>." }
