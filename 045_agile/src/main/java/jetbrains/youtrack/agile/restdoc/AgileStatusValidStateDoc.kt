/*
 * Returns fixed text saying the board is valid and usable when true.
 */
package jetbrains.youtrack.agile.restdoc

object AgileStatusValidStateDoc: Function0<String> { override fun invoke(): String = "true if the board is in valid state and can be used." }
