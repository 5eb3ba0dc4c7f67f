/*
 * Returns a fixed description string for the agile board's owner.
 */
package jetbrains.youtrack.agile.restdoc

object AgileOwnerDoc: Function0<String> { override fun invoke(): String = "Owner of the agile board." }
