/*
 * Returns the fixed description text for a sprint that is actual.
 */
package jetbrains.youtrack.agile.restdoc

object AgileRestDocSprintActualDoc: Function0<String> { override fun invoke(): String = "A sprint that is actual for the current date." }
