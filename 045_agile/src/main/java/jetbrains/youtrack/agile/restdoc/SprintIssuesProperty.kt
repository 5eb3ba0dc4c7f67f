/*
 * Reads and writes a Sprint's issue collection through a property-reference object, casting the
 * untyped receiver to Sprint.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.agile.sprint.Sprint
import kotlin.jvm.internal.MutablePropertyReference1Impl

object SprintIssuesProperty : MutablePropertyReference1Impl(jetbrains.youtrack.agile.sprint.Sprint::class, "issues", "getIssues()Ljava/util/Collection;") {
    override fun get(receiver: Any?): Any? {
        return (receiver as Sprint).issues
    }

    override fun set(receiver: Any?, value: Any?) {
        // The cast to Collection<Nothing> is unchecked, so element types are not verified here.
        @Suppress("UNCHECKED_CAST")
        (receiver as Sprint).issues = value as Collection<Nothing>
    }
}
