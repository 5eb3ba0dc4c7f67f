/*
 * Returns fixed text naming the user group allowed to view the board.
 */
package jetbrains.youtrack.agile.restdoc

object AgileVisibleForDoc: Function0<String> { override fun invoke(): String = "The user group that can view this board." }
