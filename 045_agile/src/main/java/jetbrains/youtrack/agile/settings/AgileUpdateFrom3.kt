/*
 * A reference to Agile's favorite property, callable as a getter on any Agile.
 */
package jetbrains.youtrack.agile.settings

private val AgileUpdateFrom3 = Agile::favorite
