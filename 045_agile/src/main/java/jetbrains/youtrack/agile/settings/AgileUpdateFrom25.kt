/*
 * A reference to the parent property of SwimlaneSettings, callable as a getter.
 */
package jetbrains.youtrack.agile.settings

private val AgileUpdateFrom25 = SwimlaneSettings::parent
