/*
 * Name and type of one query parameter in a method's description.
 */
package jetbrains.jetpass.rest.api.metadata

class QueryParameterMetaData(val name: String, val type: TypeMetaData)
