/*
 * A reference to Agile's projects property, the same getter as in AgileUpdateFrom4.
 */
package jetbrains.youtrack.agile.settings

private val AgileUpdateFrom5 = Agile::projects
