/*
 * Describes a top-level resource: five optional standard-method slots, a query-assist operation,
 * its key names and the link subresources attached to it.
 */
package jetbrains.jetpass.rest.api.metadata

class RootResourceMetaData(
    entityName: String,
    path: String,
    itemsPropertyName: String,
    apiType: String,
    jsonType: String,
    isDeprecated: Boolean) :
    ResourceMetaData(entityName, path, itemsPropertyName, apiType, jsonType, isDeprecated) {

    var getAllMethod: DefaultMethodMetaData? = null
    var getOneMethod: DefaultMethodMetaData? = null
    var createMethod: DefaultMethodMetaData? = null
    var updateMethod: DefaultMethodMetaData? = null
    var deleteMethod: DefaultMethodMetaData? = null
    var queryAssistOperation: OperationMetaData? = null
    /**
     * The keys list can be replaced as a whole because it is a var, while links below is a val
     * list that can only be filled in place.
     */
    var keys: ArrayList<String> = arrayListOf()

    val links: ArrayList<LinkSubresourceMetaData> = arrayListOf()
}
