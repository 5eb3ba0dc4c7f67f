package jetbrains.mps.webr.rpc.rest.json.common.runtime

/**
 * DEFAULT leaves the direction to the sequence being sorted.
 */
enum class SortOrder {
    ASCENDING,
    DESCENDING,
    /**
     * Given for a key written with no direction, as "id" in "name asc, login DESC,id".
     */
    DEFAULT
}
