package jetbrains.jetpass.rest.api.metadata

import javax.ws.rs.Path

import jetbrains.jetpass.dao.query.QueryAssistProvider
import jetbrains.jetpass.rest.api.resource.DAOResource
import jetbrains.jetpass.rest.api.resource.MutableDAOResource
import org.jetbrains.mazine.infer.type.parameter.inferTypeParameterClass

/**
 * The @Path of a resource class; fails for a class that has none.
 */
fun Class<*>.getPathAnnotation(): Path = getAnnotation(Path::class.java)
    ?: throw IllegalArgumentException("$name has no @Path annotation")

/**
 * The description of a root resource: its default methods (update and delete only on a mutable
 * one), the query assist when its DAO offers it, and the links of its entities.
 */
fun DAOResource<*, *, *>.collectMetaData(): RootResourceMetaData {
    val mutable = this is MutableDAOResource<*, *, *>
    // The path gets exactly one leading slash: "services" and "/services" both give "/services".
    return RootResourceMetaData(typeName, "/${javaClass.getPathAnnotation().value.trimStart('/')}", itemsPropertyName, type.name, jsonType.name, false).also { meta ->
        meta.getAllMethod = pageMethod()
        meta.getOneMethod = fieldsMethod()
        if (mutable) {
            meta.createMethod = fieldsMethod()
            // Update takes no query parameters.
            meta.updateMethod = DefaultMethodMetaData()
            // Delete takes the optional "successor" parameter.
            meta.deleteMethod = DefaultMethodMetaData().apply { queryParams.add(QueryParameterMetaData("successor", TypeMetaData.Primitive.STRING)) }
        }
        if (dao is QueryAssistProvider) {
            meta.queryAssistOperation = OperationMetaData("queryAssist", "/queryAssist", "GET", true).apply {
                queryParams.add(QueryParameterMetaData("query", TypeMetaData.Primitive.STRING))
                queryParams.add(QueryParameterMetaData("caret", TypeMetaData.Primitive.INT))
                responseBodyType = TypeMetaData.Reference("QueryAssist")
            }
        }
        // Entities are addressed by "id" only.
        meta.keys.add("id")
        // The subresource is built only to list its links. Its key is empty and its resolver
        // throws, so reading an entity here fails.
        createEntitySubResource("") { throw IllegalStateException("Metadata reads no entity") }.links.forEach { meta.links.add(it.metaData) }
    }
}

/**
 * The description of a link of an entity: it can be listed, read, added to and removed from.
 */
fun DAOResource<*, *, *>.DAOEntitySubresource.LinkDAOSubresource<*, *>.collectMetaData(): LinkSubresourceMetaData {
    // The API type comes from the LinkDAOSubresource type parameter named "CI" as bound by this
    // class.
    val apiType = inferTypeParameterClass<Any>(DAOResource.DAOEntitySubresource.LinkDAOSubresource::class.java, "CI", this::class.java)
    return LinkSubresourceMetaData(linkName, "/$path", itemsPropertyName, apiType.name, childJSONType.name, isDeprecated).also { meta ->
        meta.getAllMethod = pageMethod()
        meta.getOneMethod = fieldsMethod()
        meta.createMethod = fieldsMethod()
        meta.deleteMethod = DefaultMethodMetaData()
    }
}

/**
 * Every read or create takes "fields".
 */
private fun fieldsMethod() = DefaultMethodMetaData().apply { queryParams.add(QueryParameterMetaData("fields", TypeMetaData.Primitive.STRING)) }

private fun pageMethod() = fieldsMethod().apply {
    // The backslash escapes Kotlin's template, so the names are literally "$skip" and "$top".
    queryParams.add(QueryParameterMetaData("\$skip", TypeMetaData.Primitive.INT))
    queryParams.add(QueryParameterMetaData("\$top", TypeMetaData.Primitive.INT))
    queryParams.add(QueryParameterMetaData("query", TypeMetaData.Primitive.STRING))
    queryParams.add(QueryParameterMetaData("orderBy", TypeMetaData.Primitive.STRING))
}
