package jetbrains.gap.filter.query.context.execute

/**
 * Orders a result by one field; a null asc means the field's own default direction.
 */
interface Sort<T> {
    /**
     * Sort items are applied from last to first, so ties must keep their incoming order.
     */
    fun sort(input: T, asc: Boolean?): T
}
