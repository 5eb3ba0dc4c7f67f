package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.jetpass.dnq.SpringStoreContainer
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.listener.removeListener
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

/** The entity type of uuid objects: found by their uuid or by a uuid in their history. */
abstract class XdUUIDObjectNaturalEntityType<T : XdUUIDObject>(entityTypeName: String? = null) :
    XdNaturalEntityType<T>(entityTypeName, SpringStoreContainer) {

    /** The entity with the uuid, else the one whose history holds it; null when there is none. */
    fun resolve(uuid: String?): T? {
        // Null and empty never match anything, not even a history entry.
        if (uuid.isNullOrEmpty()) return null
        // A current uuid wins over history.
        return query(XdUUIDObject::uuid eq uuid).firstOrNull() ?: findInHistory(uuid)
    }

    @Suppress("UNCHECKED_CAST")
    private fun findInHistory(uuid: String): T? {
        val owner = XdHistoryUUID.query(XdUUIDObject::uuid eq uuid).firstOrNull()?.parent ?: return null
        // History can point to an entity of another type; that gives null rather than a failed
        // cast.
        return if (enclosingEntityClass.isInstance(owner)) owner as T else null
    }

    /**
     * The listener gets the store's events for entities of this type.
     */
    fun subscribe(listener: XdEntityListener<@UnsafeVariance T>) {
        entityStore.eventsMultiplexer.addListener(this, listener)
    }

    fun unsubscribe(listener: XdEntityListener<@UnsafeVariance T>) {
        entityStore.eventsMultiplexer.removeListener(this, listener)
    }
}
