/*
 * Reads and writes a Sprint's nullable name string through a property-reference object, casting
 * the untyped receiver and value.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.agile.sprint.Sprint
import kotlin.jvm.internal.MutablePropertyReference1Impl

object NameProperty : MutablePropertyReference1Impl(jetbrains.youtrack.agile.sprint.Sprint::class, "name", "getName()Ljava/lang/String;") {
    override fun get(receiver: Any?): Any? {
        return (receiver as Sprint).name
    }

    override fun set(receiver: Any?, value: Any?) {
        (receiver as Sprint).name = value as String?
    }
}
