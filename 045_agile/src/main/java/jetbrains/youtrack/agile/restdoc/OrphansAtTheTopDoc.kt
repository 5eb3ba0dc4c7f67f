/*
 * Supplies the fixed description text for the flag that places the orphans swimlane at the top.
 */
package jetbrains.youtrack.agile.restdoc

object OrphansAtTheTopDoc : Function0<String> {
  override fun invoke(): String = "When true, the orphan swimlane is placed at the top of the board. Otherwise, the orphans swimlane is located below all other swimlanes."
}
