package jetbrains.youtrack.agile.sprint

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.gap.resource.components.impl.delegate.IterableValueWithSubResources
import kotlin.reflect.KProperty1

/** Serves the columns of a sprint's board, each with its properties below it. */
object BoardColumnsResourceFactory : ReadOnlyResourceFactory<Entity, List<BoardColumn>> {
    /**
     * Read-only. The columns are served as they are, narrowed by the filter when one is given, and
     * each has its own sub-resources.
     */
    override fun getSubResourceForEntity(parent: Entity, property: KProperty1<Entity, List<BoardColumn>>, filter: ((Entity, Any?) -> Boolean)?): Any =
            IterableValueWithSubResources(parent, property, filter)
}
