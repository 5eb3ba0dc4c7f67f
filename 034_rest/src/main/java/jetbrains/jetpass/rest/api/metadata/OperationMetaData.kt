/*
 * Describes one named operation by path and HTTP-style method, with its query parameters and
 * optional request and response body types.
 */
package jetbrains.jetpass.rest.api.metadata

class OperationMetaData(var name: String, var path: String, var method: String, var isCollectionOperation: Boolean) {
    val queryParams: ArrayList<QueryParameterMetaData> = arrayListOf()
    var requestBodyType: TypeMetaData? = null
    var responseBodyType: TypeMetaData? = null
}
