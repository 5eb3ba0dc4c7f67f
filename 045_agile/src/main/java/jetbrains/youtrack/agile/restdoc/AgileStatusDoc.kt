/*
 * Returns a fixed one-line description of the board's status.
 */
package jetbrains.youtrack.agile.restdoc

object AgileStatusDoc: Function0<String> { override fun invoke(): String = "Status of the board." }
