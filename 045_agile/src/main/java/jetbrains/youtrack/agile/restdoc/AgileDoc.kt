/*
 * Supplies the fixed description text for the agile board configuration.
 */
package jetbrains.youtrack.agile.restdoc

object AgileDoc : Function0<String> {
  override fun invoke(): String = "Represents an agile board configuration."
}
