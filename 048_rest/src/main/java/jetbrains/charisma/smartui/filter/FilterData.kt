package jetbrains.charisma.smartui.filter

import jetbrains.exodus.entitystore.Entity

/** A search as a page or a command runs it: the folder, the query, the user and the first issue's offset. */
class FilterData(val folder: Entity?, val query: String?, val user: Entity?, val offset: Int)
