/*
 * Exposes a Sprint's unresolved issue count as a read-only property-reference object, casting the
 * untyped receiver to Sprint.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.agile.sprint.Sprint
import kotlin.jvm.internal.PropertyReference1Impl

object UnresolvedIssuesCountProperty : PropertyReference1Impl(jetbrains.youtrack.agile.sprint.Sprint::class, "unresolvedIssuesCount", "getUnresolvedIssuesCount()I") {
    override fun get(receiver: Any?): Any? {
        return (receiver as Sprint).unresolvedIssuesCount
    }
}
