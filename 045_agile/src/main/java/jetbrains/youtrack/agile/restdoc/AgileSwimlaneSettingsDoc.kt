/*
 * Returns a fixed description of the board's swimlane settings.
 */
package jetbrains.youtrack.agile.restdoc

object AgileSwimlaneSettingsDoc: Function0<String> { override fun invoke(): String = "Settings of the board swimlanes." }
