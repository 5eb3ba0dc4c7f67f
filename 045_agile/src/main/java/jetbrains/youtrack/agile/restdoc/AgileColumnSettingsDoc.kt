/*
 * Returns a fixed description string for the board's column settings.
 */
package jetbrains.youtrack.agile.restdoc

object AgileColumnSettingsDoc: Function0<String> { override fun invoke(): String = "Column settings of the board." }
