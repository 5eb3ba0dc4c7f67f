// Stand-in for the entity store library's OnDeletePolicy: what deleting one end of a link does to the other.
package kotlinx.dnq.link

import jetbrains.exodus.entitystore.Entity

sealed class OnDeletePolicy {
    /** The other end is deleted too. */
    object CASCADE : OnDeletePolicy()
    /** The link is removed. */
    object CLEAR : OnDeletePolicy()
    /** The flush fails while the link is set. */
    object FAIL : OnDeletePolicy()
    /** The flush fails while the link is set, with the given message (owner of the link, deleted entity). */
    class FAIL_PER_TYPE(val message: (Entity, Entity) -> String) : OnDeletePolicy()
}
