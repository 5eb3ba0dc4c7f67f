/*
 * Returns a fixed description string for the board's color coding settings.
 */
package jetbrains.youtrack.agile.restdoc

object AgileColorCodingSettingsDoc: Function0<String> { override fun invoke(): String = "Color coding settings for the board." }
