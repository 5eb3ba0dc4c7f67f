package jetbrains.charisma.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId

/** Helpers over stored entities. */
object DatabaseUtils {
    /** The ids of the entities. */
    fun toIdSet(entities: Iterable<Entity>): Set<EntityId> = entities.mapTo(HashSet()) { it.id }
}
