/*
 * Supplies the fixed description text for the group allowed to update the board.
 */
package jetbrains.youtrack.agile.restdoc

object UpdateableByDoc : Function0<String> {
  override fun invoke(): String = "Group of users who can update board settings."
}
