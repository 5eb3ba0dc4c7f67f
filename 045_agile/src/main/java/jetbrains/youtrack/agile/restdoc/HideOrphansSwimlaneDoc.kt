/*
 * Supplies the fixed description text for the hide-orphans-swimlane flag.
 */
package jetbrains.youtrack.agile.restdoc

object HideOrphansSwimlaneDoc : Function0<String> {
  override fun invoke(): String = "When true, the orphans swimlane is not displayed on the board."
}
