// Stand-in for the entity store library's XdQuery: a typed, lazily run query over entities of one type.
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

interface XdQuery<out T : XdEntity> {
    val entityType: XdEntityType<T>
    /** The raw entities; read anew on each iteration. */
    val entityIterable: Iterable<Entity>
}
