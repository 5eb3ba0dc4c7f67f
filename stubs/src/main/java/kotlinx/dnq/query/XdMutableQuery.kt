// Stand-in for the entity store library's XdMutableQuery: the targets of a to-many link, which can be changed.
package kotlinx.dnq.query

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

abstract class XdMutableQuery<T : XdEntity>(override val entityType: XdEntityType<T>) : XdQuery<T> {
    abstract fun add(entity: T)
    abstract fun remove(entity: T)
    abstract fun clear()
}
