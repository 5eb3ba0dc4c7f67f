/*
 * Presents the string list on the parent's xdEntity as a mutable collection of SwimlaneValue
 * objects. Every read maps stringValues to fresh wrappers, and every write replaces the whole list
 * with their names, so no wrapper state survives between calls. Each mutator returns true even
 * when nothing changed.
 */
package jetbrains.youtrack.agile.settings

open class SwimlaneValuesCollection(val parent: IssueBasedSwimlaneSettings) : MutableCollection<SwimlaneValue> {

    /**
     * The setter drops null names through mapNotNull, so a value without a name is silently not
     * stored.
     */
    private var values: Collection<SwimlaneValue>
        get() = parent.xdEntity.stringValues.map { SwimlaneValue(it, parent) }
        set(value) {
            parent.xdEntity.stringValues = value.mapNotNull { it.name }
        }

    override fun add(element: SwimlaneValue): Boolean {
        values = values + element
        return true
    }

    override fun addAll(elements: Collection<SwimlaneValue>): Boolean {
        values = values + elements
        return true
    }

    override fun clear() {
        parent.xdEntity.stringValues = listOf()
    }

    /**
     * The iterator walks a snapshot taken at creation, and its remove is unsupported. Removal must
     * go through remove(element).
     */
    override fun iterator(): MutableIterator<SwimlaneValue> {
        return object : MutableIterator<SwimlaneValue> {
            val sourceIterator = values.iterator()
            override fun remove() {
                throw UnsupportedOperationException()
            }

            override fun hasNext() = sourceIterator.hasNext()

            override fun next() = sourceIterator.next()
        }
    }

    /**
     * Kotlin's minus with one element drops only the first equal entry. With two equal values,
     * remove leaves one, while removeAll drops both.
     */
    override fun remove(element: SwimlaneValue): Boolean {
        values = values - element
        return true
    }

    override fun removeAll(elements: Collection<SwimlaneValue>): Boolean {
        values = values - elements
        return true
    }

    override fun retainAll(elements: Collection<SwimlaneValue>): Boolean {
        values = values.filter { it in elements }
        return true

    }

    override val size: Int
        get() = values.size

    override fun contains(element: SwimlaneValue) = values.contains(element)


    override fun containsAll(elements: Collection<SwimlaneValue>) = values.containsAll(elements)

    override fun isEmpty() = values.isEmpty()

}
