/*
 * Supplies the fixed description text for the sprint creation method.
 */
package jetbrains.youtrack.agile.restdoc

object CreateSprintDoc : Function0<String> {
  override fun invoke(): String = "Creates new sprint. Sprint name must be provided."
}
