package jetbrains.youtrack.agile.settings

import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.nullableDelegate

/** One value of issue-based swimlanes: a value of the settings' field, named. */
open class SwimlaneValue(name: String? = null, @Transient val parent: IssueBasedSwimlaneSettings? = null) : DelegateProvider<SwimlaneValue>() {
    /**
     * Holds the constructor's name until it is set.
     */
    var name: String? by nullableDelegate<String> { name }

    /**
     * The name doubles as the id, so values with the same name share one id.
     */
    override val id: String get() = name ?: ""
}
