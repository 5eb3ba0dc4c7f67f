package jetbrains.youtrack.agile.sprint.row

import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.components.impl.delegate.CollectionValueWithSubResources
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.agile.sprint.Board
import kotlin.reflect.KMutableProperty1

/** Serves the swimlanes of a board: listed, each with its properties below it. */
object BoardSwimlanesResourceFactory : ResourceFactory<Board, MutableCollection<BoardRow>> {
    override fun getSubResourceForEntity(parent: Board, property: KMutableProperty1<Board, MutableCollection<BoardRow>>,
                                         meta: MetaData<Board, MutableCollection<BoardRow>>): Any =
            CollectionValueWithSubResources(parent, property)
}
