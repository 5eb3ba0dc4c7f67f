/*
 * A reference to Agile's sprintsSettings property, callable as a getter on any Agile.
 */
package jetbrains.youtrack.agile.settings

private val AgileUpdateFrom27 = Agile::sprintsSettings
