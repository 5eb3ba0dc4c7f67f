package jetbrains.charisma.main

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.gap.resource.Secured
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.persistent.TrackerStore
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlin.reflect.KClass

/** The store that the REST entities of the API are kept in: the tracker's. */
val gapStoreProvider: () -> TransientEntityStore = { TrackerStore.store }

/** The stored entity with the id as the REST entity of the class; null for an id of no entity. */
fun <T : DatabaseEntity> findById(type: KClass<T>, id: String): T? {
    val entity = try {
        // A malformed id or a failed lookup gives null instead of an error.
        DnqUtils.getCurrentTransientSession().getEntity(PersistentEntityId.toEntityId(id))
    } catch (e: RuntimeException) {
        return null
    }
    return XodusDatabase.wrap(type.java, entity)
}

/** The stored entity with the id as the REST entity of the class, when the user may read it; else null. */
fun <T : DatabaseEntity> findSecuredByIdOrNull(type: Class<T>, id: String): T? =
        findById(type.kotlin, id)?.takeIf { it !is Secured || it.canAccess() }
