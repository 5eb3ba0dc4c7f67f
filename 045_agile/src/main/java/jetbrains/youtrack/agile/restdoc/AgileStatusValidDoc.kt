/*
 * Returns fixed text describing whether the board has configuration problems.
 */
package jetbrains.youtrack.agile.restdoc

object AgileStatusValidDoc: Function0<String> { override fun invoke(): String = "Shows if the board has any configuration problems." }
