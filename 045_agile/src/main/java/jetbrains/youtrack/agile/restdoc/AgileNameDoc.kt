/*
 * Returns a fixed description string for the agile board's name.
 */
package jetbrains.youtrack.agile.restdoc

object AgileNameDoc: Function0<String> { override fun invoke(): String = "The name of the agile board." }
