/*
 * Exposes a board's swimlane collection as a REST resource. It wraps the owning entity and its
 * swimlane property so that the collection is served as a list, and each swimlane can also be
 * reached as a sub-resource of its own.
 */
package jetbrains.youtrack.agile.sprint.row

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.components.impl.delegate.CollectionValueWithSubResources
import jetbrains.gap.resource.metadata.MetaData
import kotlin.reflect.KMutableProperty1

/** Serves the swimlanes of a board: listed, each with its properties below it. */
object BoardSwimlanesResourceFactory : ResourceFactory<Entity, MutableCollection<BoardRow>> {
    /**
     * The metadata argument is not used here; the result depends only on the parent entity and the
     * property.
     */
    override fun getSubResourceForEntity(parent: Entity, property: KMutableProperty1<Entity, MutableCollection<BoardRow>>,
                                         meta: MetaData<Entity, MutableCollection<BoardRow>>): Any =
            CollectionValueWithSubResources(parent, property)
}
