/*
 * A reference to Agile's cardSettings property, callable as a getter on any Agile.
 */
package jetbrains.youtrack.agile.settings

private val AgileUpdateFrom9 = Agile::cardSettings
