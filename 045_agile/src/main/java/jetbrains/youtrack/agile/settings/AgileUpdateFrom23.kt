/*
 * A reference to Agile's swimlaneSettings property, callable as a getter on any Agile.
 */
package jetbrains.youtrack.agile.settings

private val AgileUpdateFrom23 = Agile::swimlaneSettings
