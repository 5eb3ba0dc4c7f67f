package jetbrains.youtrack.agile.rest

import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.youtrack.agile.sprint.Sprint
import kotlin.reflect.KProperty1

/** The sprints the user visited, as a sub-resource of the profile whose elements are found by the board's id. */
object VisitedSprintsResource : ReadOnlyResourceFactory<AgileUserProfile, Iterable<Sprint>> {
    /**
     * The filter is not used; LastVisitedSprintSubResource finds each element.
     */
    override fun getSubResourceForEntity(parent: AgileUserProfile, property: KProperty1<AgileUserProfile, Iterable<Sprint>>,
                                         filter: ((AgileUserProfile, Any?) -> Boolean)?): Any? =
            LastVisitedSprintSubResource(parent, property)
}
