package jetbrains.youtrack.agile.settings

import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.agile.sprint.Sprint
import kotlin.reflect.KMutableProperty1

/** Serves the sprints of a board: listed, created, read, updated and deleted one by one. */
object SprintsResource : ResourceFactory<Agile, Collection<Sprint>> {
    /**
     * Builds a new sub-resource on each call; this object caches nothing.
     */
    override fun getSubResourceForEntity(parent: Agile, property: KMutableProperty1<Agile, Collection<Sprint>>, meta: MetaData<Agile, Collection<Sprint>>): Any =
            SprintSubResource(this, meta, parent, property, parent, property, meta, Sprint::class.java)
}
