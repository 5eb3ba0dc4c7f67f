/*
 * A reference to Agile's projects property, callable as a getter on any Agile.
 */
package jetbrains.youtrack.agile.settings

private val AgileUpdateFrom4 = Agile::projects
