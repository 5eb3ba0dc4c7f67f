// Part of the stand-in for the entity store library: one entity's stored properties, blobs and links.
package jetbrains.exodus.entitystore

import jetbrains.exodus.bindings.ComparableSet

class EntityData(val id: PersistentEntityId) {
    val props = LinkedHashMap<String, Comparable<*>>()
    val blobs = LinkedHashMap<String, ByteArray>()
    val links = LinkedHashMap<String, LinkedHashSet<PersistentEntityId>>()

    fun copy() = EntityData(id).also { c ->
        props.forEach { (k, v) -> c.props[k] = copyValue(v) }
        c.blobs.putAll(blobs)
        links.forEach { (k, v) -> c.links[k] = LinkedHashSet(v) }
    }

    companion object {
        /** Mutable values are copied so that a reader can never change stored data in place. */
        fun copyValue(value: Comparable<*>): Comparable<*> =
            @Suppress("UNCHECKED_CAST")
            if (value is ComparableSet<*>) ComparableSet((value as ComparableSet<Comparable<Any>>).toList()) else value
    }
}
