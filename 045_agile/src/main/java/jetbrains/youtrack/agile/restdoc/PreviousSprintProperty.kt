/*
 * Reads and writes a Sprint's previous sprint through a property-reference object, casting the
 * untyped receiver to Sprint.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.agile.sprint.Sprint
import kotlin.jvm.internal.MutablePropertyReference1Impl

object PreviousSprintProperty : MutablePropertyReference1Impl(jetbrains.youtrack.agile.sprint.Sprint::class, "previousSprint", "getPreviousSprint()Ljetbrains/youtrack/agile/sprint/Sprint;") {
    override fun get(receiver: Any?): Any? {
        return (receiver as Sprint).previousSprint
    }

    /**
     * The value cast is non-null, so passing null throws and this setter cannot clear the link.
     */
    override fun set(receiver: Any?, value: Any?) {
        (receiver as Sprint).previousSprint = value as jetbrains.youtrack.agile.sprint.Sprint
    }
}
