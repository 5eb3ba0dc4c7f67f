/*
 * Supplies the fixed description text for the board's sprints.
 */
package jetbrains.youtrack.agile.restdoc

object SprintsDoc : Function0<String> {
  override fun invoke(): String = "The set of sprints that are associated with the board."
}
