/*
 * Returns a fixed description of the board's sprint settings.
 */
package jetbrains.youtrack.agile.restdoc

object AgileSprintsSettingsDoc: Function0<String> { override fun invoke(): String = "Settings of the board sprints." }
