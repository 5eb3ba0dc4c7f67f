package jetbrains.youtrack.agile.sprint

import jetbrains.gap.resource.components.impl.delegate.IterableValueResourceFactory

/** Serves the columns of a sprint's board, each with its properties below it. */
object BoardColumnsResourceFactory : IterableValueResourceFactory<Board, BoardColumn>()
