// Stand-in for the entity store library's ModelMetaDataImpl: the registry of entity types and links.
package jetbrains.exodus.query.metadata

class ModelMetaDataImpl : ModelMetaData {
    private val types = LinkedHashMap<String, EntityMetaData>()

    override val entitiesMetaData: Collection<EntityMetaData> get() = types.values
    override fun getEntityMetaData(typeName: String): EntityMetaData? = types[typeName]

    fun addEntityMetaData(entity: EntityMetaData) {
        entity.model = this
        types[entity.type] = entity
    }

    /** The type and all its subtypes. */
    fun thisAndAllSubTypes(typeName: String): List<String> =
        listOf(typeName) + (types[typeName]?.allSubTypes ?: emptyList())

    /** All link ends of the model whose target is [typeName] or one of its supertypes. */
    fun incomingEnds(typeName: String): List<AssociationEndMetaData> {
        val targets = types[typeName]?.thisAndSuperTypes?.map { it.type }?.toSet() ?: setOf(typeName)
        return types.values.flatMap { it.ownAssociationEnds.values }.filter { it.oppositeEntityType in targets }
    }

    fun hasAssociation(sourceEntityName: String, targetEntityName: String, sourceName: String): Boolean =
        types[sourceEntityName]?.getAssociationEndMetaData(sourceName)?.oppositeEntityType == targetEntityName

    fun addAssociation(
        sourceEntityName: String, targetEntityName: String, type: AssociationType,
        sourceName: String, sourceCardinality: AssociationEndCardinality,
        sourceCascadeDelete: Boolean, sourceClearOnDelete: Boolean, sourceTargetCascadeDelete: Boolean, sourceTargetClearOnDelete: Boolean,
        targetName: String?, targetCardinality: AssociationEndCardinality?,
        targetCascadeDelete: Boolean, targetClearOnDelete: Boolean, targetTargetCascadeDelete: Boolean, targetTargetClearOnDelete: Boolean
    ): AssociationMetaData {
        val source = types[sourceEntityName] ?: throw IllegalArgumentException("No entity type $sourceEntityName")
        val sourceEnd = AssociationEndMetaData(sourceName, targetEntityName, sourceCardinality,
            sourceCascadeDelete, sourceClearOnDelete, sourceTargetCascadeDelete, sourceTargetClearOnDelete)
        val targetEnd = if (targetName != null && type != AssociationType.Directed) AssociationEndMetaData(targetName, sourceEntityName,
            targetCardinality ?: AssociationEndCardinality._0_n, targetCascadeDelete, targetClearOnDelete, targetTargetCascadeDelete, targetTargetClearOnDelete) else null
        val association = AssociationMetaData(type, sourceEnd, targetEnd)
        source.addAssociationEndMetaData(sourceEnd)
        if (targetEnd != null) (types[targetEntityName] ?: throw IllegalArgumentException("No entity type $targetEntityName")).addAssociationEndMetaData(targetEnd)
        return association
    }

    override fun removeAssociation(entityName: String, associationName: String) {
        val end = types[entityName]?.getAssociationEndMetaData(associationName)
            ?: throw IllegalArgumentException("No association $associationName in $entityName")
        types[end.ownerEntityType]!!.removeAssociationEndMetaData(associationName)
        val association = end.associationMetaData
        listOfNotNull(association.sourceEnd, association.targetEnd).filter { it !== end }.forEach {
            types[it.ownerEntityType]?.removeAssociationEndMetaData(it.name)
        }
    }
}
