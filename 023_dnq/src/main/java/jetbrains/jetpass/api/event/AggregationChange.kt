package jetbrains.jetpass.api.event

/**
 * A change of a field that holds other items, made of the changes of those items.
 */
interface AggregationChange : Change {
    /**
     * Child changes may be aggregations themselves, so walk them recursively.
     */
    val childChanges: Iterable<Change>
}
