/*
 * Base class holding the naming, path, type and deprecation fields shared by root and link
 * resources, plus their list of operations.
 */
package jetbrains.jetpass.rest.api.metadata

abstract class ResourceMetaData(
    var entityName: String,
    var path: String,
    var itemsPropertyName: String,
    var apiType: String,
    var jsonType: String,
    var isDeprecated: Boolean
) {
    val operations: ArrayList<OperationMetaData> = arrayListOf()
}
