package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocContainer

/** Gives the description of some entities of the API, to fill a [GapDocContainer] with. */
interface GapDocBuilder : () -> (GapDocContainer.() -> Unit)
