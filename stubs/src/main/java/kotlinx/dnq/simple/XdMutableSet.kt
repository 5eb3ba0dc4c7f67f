// Part of the stand-in for the entity store library's set properties: a mutable set stored as one set property.
package kotlinx.dnq.simple

import jetbrains.exodus.bindings.ComparableSet
import jetbrains.exodus.entitystore.Entity

class XdMutableSet<T : Comparable<T>>(private val entity: Entity, private val dbName: String) : AbstractMutableSet<T>() {
    @Suppress("UNCHECKED_CAST")
    private fun read(): MutableSet<T> = (entity.getProperty(dbName) as ComparableSet<T>?)?.toMutableSet() ?: LinkedHashSet()

    private fun write(values: Set<T>) {
        if (values.isEmpty()) entity.deleteProperty(dbName) else entity.setProperty(dbName, ComparableSet(values))
    }

    override val size: Int get() = read().size
    override fun add(element: T): Boolean = read().let { set -> set.add(element).also { if (it) write(set) } }

    override fun iterator(): MutableIterator<T> = object : MutableIterator<T> {
        private val values = read().toList()
        private var index = 0
        override fun hasNext() = index < values.size
        override fun next() = values[index++]
        override fun remove() {
            val set = read()
            set.remove(values[index - 1])
            write(set)
        }
    }
}
