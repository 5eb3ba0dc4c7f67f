package jetbrains.gap.sort.query

/**
 * DEFAULT is an orderBy field given without a direction.
 */
enum class SortOrder {
    ASCENDING,
    DESCENDING,
    /**
     * Used when an item has no asc or desc, which leaves the direction open.
     */
    DEFAULT
}
