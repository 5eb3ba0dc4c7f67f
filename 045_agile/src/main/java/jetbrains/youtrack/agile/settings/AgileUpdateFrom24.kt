/*
 * A reference to the id property of SwimlaneSettings, callable as a getter.
 */
package jetbrains.youtrack.agile.settings

private val AgileUpdateFrom24 = SwimlaneSettings::id
