package jetbrains.mps.webr.rpc.rest.json.common.runtime

/**
 * One key of a requested ordering: the field to sort by and its direction.
 */
data class OrderBy(val field: String, val sortOrder: SortOrder)
