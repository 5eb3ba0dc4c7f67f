/*
 * Supplies the constant true on every invocation.
 */
package jetbrains.youtrack.agile.restdoc

object AgileStatusValidDefault: Function0<Boolean> { override fun invoke(): Boolean = true }
