// Stand-in for the entity store library's PersistentEntityId: the stored form of an entity id ("typeId-localId").
package jetbrains.exodus.entitystore

class PersistentEntityId(private val typeId: Int, private val localId: Long) : EntityId {
    override fun getTypeId() = typeId
    override fun getLocalId() = localId
    constructor(id: EntityId) : this(id.typeId, id.localId)

    override fun compareTo(other: EntityId): Int =
        if (typeId != other.typeId) typeId.compareTo(other.typeId) else localId.compareTo(other.localId)

    override fun equals(other: Any?) = other is EntityId && other.typeId == typeId && other.localId == localId
    override fun hashCode() = typeId * 31 + localId.hashCode()
    override fun toString() = "$typeId-$localId"

    companion object {
        @JvmStatic
        fun toEntityId(representation: String): EntityId {
            val dash = representation.indexOf('-')
            try {
                if (dash > 0) return PersistentEntityId(representation.substring(0, dash).toInt(), representation.substring(dash + 1).toLong())
            } catch (e: NumberFormatException) {
            }
            throw IllegalArgumentException("Invalid entity id: $representation")
        }
    }
}
