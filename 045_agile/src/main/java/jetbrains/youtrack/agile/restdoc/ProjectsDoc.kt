/*
 * Supplies the fixed description text for the board's associated projects.
 */
package jetbrains.youtrack.agile.restdoc

object ProjectsDoc : Function0<String> {
  override fun invoke(): String = "A collection of projects associated with the board."
}
