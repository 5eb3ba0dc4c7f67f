/*
 * Returns true on every call, for use wherever a no-argument Boolean function is expected.
 */
package jetbrains.youtrack.agile.restdoc

object AlwaysTrue : Function0<Boolean> {
    override fun invoke(): Boolean {
        return true
    }
}
