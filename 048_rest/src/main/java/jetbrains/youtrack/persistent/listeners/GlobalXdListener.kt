package jetbrains.youtrack.persistent.listeners

import kotlinx.dnq.XdEntity
import kotlinx.dnq.listener.XdEntityListener

/** A listener of all entities of the type [T] in the tracker's store (a bean of the tracker). */
abstract class GlobalXdListener<T : XdEntity> : XdEntityListener<T>
