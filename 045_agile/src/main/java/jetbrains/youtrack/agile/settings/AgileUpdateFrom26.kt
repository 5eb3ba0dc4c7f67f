/*
 * A reference to Agile's columnSettings property, callable as a getter on any Agile.
 */
package jetbrains.youtrack.agile.settings

private val AgileUpdateFrom26 = Agile::columnSettings
