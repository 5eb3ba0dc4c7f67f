// Stand-in for the entity store library's XdQueryImpl: an XdQuery over a given entity iterable.
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

class XdQueryImpl<out T : XdEntity>(override val entityIterable: Iterable<Entity>, override val entityType: XdEntityType<T>) : XdQuery<T>
