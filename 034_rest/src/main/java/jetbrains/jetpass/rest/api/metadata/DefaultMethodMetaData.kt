package jetbrains.jetpass.rest.api.metadata

/**
 * One of the default methods of a resource (get all, get one, create, update, delete) and the query
 * parameters it takes.
 */
class DefaultMethodMetaData {
    /**
     * Starts empty. The builders append parameters after construction.
     */
    val queryParams: MutableList<QueryParameterMetaData> = arrayListOf()
}
