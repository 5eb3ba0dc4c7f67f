package jetbrains.youtrack.gaprest.db

import javax.ws.rs.NotFoundException
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.gap.resource.pojo.POJO
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

/** Joins the REST entities to the stored ones of the tracker's store. */
object XodusDatabase {
    /** The stored entity as the REST entity of the class. */
    fun <T : DatabaseEntity> wrap(type: Class<T>, entity: Entity): T = type.getDeclaredConstructor().newInstance().also { it.entity = entity }

    /** The stored entity that the REST entity (a request's body with an id, or a stored one) names. */
    @Suppress("UNCHECKED_CAST")
    fun <T : DatabaseEntity> find(value: T): T {
        // A REST entity that is not a POJO is already backed by the store and is returned as it
        // is.
        if (value !is POJO) return value
        // A body with no string id answers 404.
        val id = value.map["id"] as? String ?: throw NotFoundException("No id given")
        val entity = try {
            // A malformed id and an id of no entity both become a 404.
            DnqUtils.getCurrentTransientSession().getEntity(PersistentEntityId.toEntityId(id))
        } catch (e: RuntimeException) {
            throw NotFoundException("No entity with id $id")
        }
        // The result is of the class the body was parsed as.
        return wrap(value.sourceClazz as Class<T>, entity)
    }
}
