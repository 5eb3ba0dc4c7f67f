package jetbrains.jetpass.sequence.impl

import jetbrains.jetpass.sequence.BaseSequence

/**
 * The values of a map, in the map's order, copied when the sequence is made so that later
 * changes of the map do not show through.
 */
class MapValuesSequence<T>(map: Map<*, T>) : BaseSequence<T>() {
    /**
     * Copied once at construction; later changes to the map are not seen.
     */
    private val values = map.values.toList()

    override fun iterator(): Iterator<T> = values.iterator()

    override fun size(): Int = values.size
}
