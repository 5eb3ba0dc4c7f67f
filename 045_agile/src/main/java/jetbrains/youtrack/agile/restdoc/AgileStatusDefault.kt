/*
 * Supplies the constant true on every invocation, taking no arguments.
 */
package jetbrains.youtrack.agile.restdoc

object AgileStatusDefault: Function0<Boolean> { override fun invoke(): Boolean = true }
