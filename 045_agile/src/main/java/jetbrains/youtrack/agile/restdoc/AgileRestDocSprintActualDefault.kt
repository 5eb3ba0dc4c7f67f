/*
 * Supplies the constant true every time it is invoked, with no inputs.
 */
package jetbrains.youtrack.agile.restdoc

object AgileRestDocSprintActualDefault: Function0<Boolean> { override fun invoke(): Boolean = true }
