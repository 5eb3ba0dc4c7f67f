/*
 * Supplies the constant true every time it is invoked.
 */
package jetbrains.youtrack.agile.restdoc

object AgileStatusHasJobsDefault: Function0<Boolean> { override fun invoke(): Boolean = true }
