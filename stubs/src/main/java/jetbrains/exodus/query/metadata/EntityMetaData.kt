// Stand-in for the entity store library's EntityMetaData: an entity type's supertype, subtypes, properties and links.
package jetbrains.exodus.query.metadata

class EntityMetaData(val type: String, val superType: String?, val isAbstract: Boolean) {
    internal lateinit var model: ModelMetaDataImpl
    internal val ownAssociationEnds = LinkedHashMap<String, AssociationEndMetaData>()
    internal val ownProperties = LinkedHashMap<String, PropertyMetaData>()

    val thisAndSuperTypes: List<EntityMetaData>
        get() = generateSequence(this) { it.superType?.let { t -> model.getEntityMetaData(t) } }.toList()

    val subTypes: List<String> get() = model.entitiesMetaData.filter { it.superType == type }.map { it.type }
    val allSubTypes: List<String> get() = subTypes.flatMap { listOf(it) + model.getEntityMetaData(it)!!.allSubTypes }

    val associationEndsMetaData: Collection<AssociationEndMetaData>
        get() = thisAndSuperTypes.flatMap { it.ownAssociationEnds.values }

    fun getAssociationEndMetaData(name: String): AssociationEndMetaData? =
        thisAndSuperTypes.firstNotNullOfOrNull { it.ownAssociationEnds[name] }

    fun getPropertyMetaData(name: String): PropertyMetaData? =
        thisAndSuperTypes.firstNotNullOfOrNull { it.ownProperties[name] }

    fun addPropertyMetaData(property: PropertyMetaData) { ownProperties[property.name] = property }
    fun addAssociationEndMetaData(end: AssociationEndMetaData) {
        end.ownerEntityType = type
        ownAssociationEnds[end.name] = end
    }
    fun removeAssociationEndMetaData(name: String) = ownAssociationEnds.remove(name)
}
