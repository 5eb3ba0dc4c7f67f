/*
 * Reads and writes a Sprint's agile board through a property-reference object, casting the untyped
 * receiver to Sprint.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.agile.settings.Agile
import jetbrains.youtrack.agile.sprint.Sprint
import kotlin.jvm.internal.MutablePropertyReference1Impl

object AgileProperty : MutablePropertyReference1Impl(jetbrains.youtrack.agile.sprint.Sprint::class, "agile", "getAgile()Ljetbrains/youtrack/agile/settings/Agile;") {
    /**
     * A receiver that is not a Sprint fails the cast with ClassCastException.
     */
    override fun get(receiver: Any?): Any? {
        return (receiver as Sprint).agile
    }

    override fun set(receiver: Any?, value: Any?) {
        (receiver as Sprint).agile = value as Agile
    }
}
