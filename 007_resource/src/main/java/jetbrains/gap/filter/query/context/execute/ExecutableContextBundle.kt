package jetbrains.gap.filter.query.context.execute

/**
 * The fields, tuples and sorts a query over results of type T may use. A field name may have
 * several executors, e.g. "is: banned" and "is: guest"; the first whose pattern reads the value
 * runs.
 */
abstract class ExecutableContextBundle<T> {
    /**
     * Fields tried, in order, for a bare word of a query; they are also offered first.
     */
    val primaryFields: MutableList<String> = ArrayList()

    /**
     * Fields that name one item: a query of one such term selects a single item.
     */
    val identityFields: MutableList<String> = ArrayList()

    /**
     * Insertion order is the order fields are offered in, and list order decides which executor
     * runs first.
     */
    val fieldExecutors: MutableMap<String, MutableList<FieldExecutor>> = LinkedHashMap()

    val tupleExecutors: MutableMap<String, MutableList<TupleExecutor>> = LinkedHashMap()

    val sorts: MutableMap<String, Sort<*>> = LinkedHashMap()

    fun addFieldExecutor(fieldName: String, executor: FieldExecutor) {
        // Executors are appended, so one registered earlier wins where patterns overlap.
        fieldExecutors.getOrPut(fieldName) { ArrayList() } += executor
    }

    fun addTupleExecutor(tupleName: String, executor: TupleExecutor) {
        tupleExecutors.getOrPut(tupleName) { ArrayList() } += executor
    }

    /**
     * The sort must order results of type T; a later sort for the same field replaces the earlier.
     */
    fun addSort(fieldName: String, sort: Sort<*>) {
        // Stored as Sort<*>; execute casts it to the callers' T without a check.
        sorts[fieldName] = sort
    }
}
