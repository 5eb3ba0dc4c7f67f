// Stand-in for the entity store library's ModelMetaData: the entity types of a store and their links.
package jetbrains.exodus.query.metadata

interface ModelMetaData {
    val entitiesMetaData: Collection<EntityMetaData>
    fun getEntityMetaData(typeName: String): EntityMetaData?
    fun removeAssociation(entityName: String, associationName: String)
}
