/*
 * Supplies the fixed description text for the board's estimation field.
 */
package jetbrains.youtrack.agile.restdoc

object EstimationFieldDoc : Function0<String> {
  override fun invoke(): String = "A custom field that is used as the estimation field for the board."
}
