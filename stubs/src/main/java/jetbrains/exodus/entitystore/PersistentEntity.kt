// Stand-in for the entity store library's PersistentEntity: a raw entity of a store, read and written through
// the store's current transaction on this thread (reads without one see the committed data).
package jetbrains.exodus.entitystore

import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import java.io.ByteArrayInputStream
import java.io.InputStream

open class PersistentEntity(val store: PersistentEntityStoreImpl, private val id: PersistentEntityId) : Entity {
    override fun getId(): PersistentEntityId = id
    override fun getType(): String = store.state.typeName(id.typeId) ?: throw IllegalStateException("Unknown entity type id ${id.typeId}")

    /**
     * The library's PersistentEntity takes its transaction through getAndCheckCurrentTransaction
     * for reads as well, so a read with no transaction throws there.
     */
    private fun read(): EntityData? = store.currentTransaction?.data(id) ?: store.state.get(id).takeIf { store.currentTransaction == null }
    private fun write(): EntityData = store.andCheckCurrentTransaction.mutableData(id)

    override fun getProperty(propertyName: String): Comparable<*>? = read()?.props?.get(propertyName)?.let { EntityData.copyValue(it) }
    override fun setProperty(propertyName: String, value: Comparable<*>): Boolean {
        if (read()?.props?.get(propertyName) == value) return false
        write().props[propertyName] = EntityData.copyValue(value)
        return true
    }
    override fun deleteProperty(propertyName: String): Boolean =
        if (read()?.props?.containsKey(propertyName) == true) write().props.remove(propertyName) != null else false

    fun getPropertyNames(): List<String> = read()?.props?.keys?.toList() ?: emptyList()

    override fun getBlob(blobName: String): InputStream? = read()?.blobs?.get(blobName)?.let { ByteArrayInputStream(it) }
    override fun getBlobString(blobName: String): String? = read()?.blobs?.get(blobName)?.let { String(it, Charsets.UTF_8) }
    override fun setBlob(blobName: String, blob: InputStream) { write().blobs[blobName] = blob.readBytes() }
    override fun setBlobString(blobName: String, blobString: String): Boolean {
        val bytes = blobString.toByteArray(Charsets.UTF_8)
        if (read()?.blobs?.get(blobName)?.contentEquals(bytes) == true) return false
        write().blobs[blobName] = bytes
        return true
    }
    override fun deleteBlob(blobName: String): Boolean =
        if (read()?.blobs?.containsKey(blobName) == true) write().blobs.remove(blobName) != null else false
    override fun getBlobNames(): List<String> = read()?.blobs?.keys?.toList() ?: emptyList()

    /** Ids of the live targets of a link. */
    fun linkIds(linkName: String): List<PersistentEntityId> {
        val ids = read()?.links?.get(linkName) ?: return emptyList()
        val txn = store.currentTransaction
        return ids.filter { (txn?.data(it) ?: store.state.get(it)) != null }
    }

    override fun addLink(linkName: String, target: Entity): Boolean {
        val targetId = PersistentEntityId(target.id)
        if (read()?.links?.get(linkName)?.contains(targetId) == true) return false
        return write().links.getOrPut(linkName) { LinkedHashSet() }.add(targetId)
    }
    override fun getLink(linkName: String): Entity? = linkIds(linkName).firstOrNull()?.let { PersistentEntity(store, it) }
    override fun setLink(linkName: String, target: Entity?): Boolean {
        val current = read()?.links?.get(linkName)
        if (target == null) return if (current.isNullOrEmpty()) false else { write().links.remove(linkName); true }
        val targetId = PersistentEntityId(target.id)
        if (current != null && current.size == 1 && targetId in current) return false
        write().links[linkName] = linkedSetOf(targetId)
        return true
    }
    override fun getLinks(linkName: String): EntityIterable = EntityIterableBase { linkIds(linkName).map { PersistentEntity(store, it) } }
    override fun deleteLink(linkName: String, target: Entity): Boolean {
        val targetId = PersistentEntityId(target.id)
        if (read()?.links?.get(linkName)?.contains(targetId) != true) return false
        val data = write()
        data.links[linkName]?.remove(targetId)
        if (data.links[linkName].isNullOrEmpty()) data.links.remove(linkName)
        return true
    }
    override fun deleteLinks(linkName: String) { if (read()?.links?.containsKey(linkName) == true) write().links.remove(linkName) }

    override fun delete(): Boolean {
        if (read() == null) return false
        store.andCheckCurrentTransaction.deleteData(id)
        return true
    }

    override fun equals(other: Any?) = other is PersistentEntity && other.id == id && other.store === store
    override fun hashCode() = id.hashCode()
    override fun toString() = "${store.state.typeName(id.typeId)}[$id]"
}
