/*
 * Holds metadata for a linked subresource: the shared resource fields plus optional get-all,
 * get-one, create and delete method slots.
 */
package jetbrains.jetpass.rest.api.metadata

class LinkSubresourceMetaData(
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
    /**
     * There is no update slot here, unlike RootResourceMetaData.
     */
    var deleteMethod: DefaultMethodMetaData? = null
}
