/*
 * Reads and writes a Sprint's nullable start timestamp as a Long through a property-reference
 * object, casting receiver and value.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.agile.sprint.Sprint
import kotlin.jvm.internal.MutablePropertyReference1Impl

object StartProperty : MutablePropertyReference1Impl(jetbrains.youtrack.agile.sprint.Sprint::class, "start", "getStart()Ljava/lang/Long;") {
    override fun get(receiver: Any?): Any? {
        return (receiver as Sprint).start
    }

    override fun set(receiver: Any?, value: Any?) {
        (receiver as Sprint).start = value as Long?
    }
}
