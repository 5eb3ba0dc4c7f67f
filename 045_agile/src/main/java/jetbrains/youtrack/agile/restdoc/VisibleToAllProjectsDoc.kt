/*
 * Supplies the fixed description text for the board's visibility to all projects.
 */
package jetbrains.youtrack.agile.restdoc

object VisibleToAllProjectsDoc : Function0<String> {
  override fun invoke(): String = "When true, the board is visible to everyone who can view all projects that are associated with the board."
}
