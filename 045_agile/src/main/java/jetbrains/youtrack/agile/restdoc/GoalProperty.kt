/*
 * Reads and writes a Sprint's nullable goal string through a property-reference object, casting
 * the untyped receiver and value.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.agile.sprint.Sprint
import kotlin.jvm.internal.MutablePropertyReference1Impl

object GoalProperty : MutablePropertyReference1Impl(jetbrains.youtrack.agile.sprint.Sprint::class, "goal", "getGoal()Ljava/lang/String;") {
    override fun get(receiver: Any?): Any? {
        return (receiver as Sprint).goal
    }

    override fun set(receiver: Any?, value: Any?) {
        (receiver as Sprint).goal = value as String?
    }
}
