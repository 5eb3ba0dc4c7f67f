/*
 * Supplies the fixed description text for project-based update permission on the board.
 */
package jetbrains.youtrack.agile.restdoc

object UpdateableByProjectBasedDoc : Function0<String> {
  override fun invoke(): String = "When true, anyone who can update the associated projects can update the board."
}
