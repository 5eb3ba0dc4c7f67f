// Part of the stand-in for the entity store library's sessions: a read-only view of an entity as it was
// when the session last flushed (given to listeners as the "old" entity).
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.entitystore.*
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import java.io.ByteArrayInputStream
import java.io.InputStream

class TransientEntitySnapshot(store: TransientEntityStoreImpl, id: PersistentEntityId, private val data: EntityData?) : TransientEntityImpl(store, id) {
    override val isReadonly get() = true
    override val isNew get() = false
    override fun hasChanges() = false
    override fun hasChanges(property: String) = false

    override fun getProperty(propertyName: String) = data?.props?.get(propertyName)?.let { EntityData.copyValue(it) }
    override fun getBlob(blobName: String): InputStream? = data?.blobs?.get(blobName)?.let { ByteArrayInputStream(it) }
    override fun getBlobString(blobName: String) = data?.blobs?.get(blobName)?.let { String(it, Charsets.UTF_8) }
    override fun getBlobNames() = data?.blobs?.keys?.toList() ?: emptyList()
    override fun getLink(linkName: String): Entity? = data?.links?.get(linkName)?.firstOrNull()?.let { TransientEntityImpl(store, it) }
    override fun getLinks(linkName: String): EntityIterable =
        EntityIterableBase { (data?.links?.get(linkName) ?: emptySet<PersistentEntityId>()).map { TransientEntityImpl(store, it) } }

    private fun readonly(): Nothing = throw UnsupportedOperationException("A snapshot of $this can't be changed")
    override fun setProperty(propertyName: String, value: Comparable<*>) = readonly()
    override fun deleteProperty(propertyName: String) = readonly()
    override fun setBlob(blobName: String, blob: InputStream) = readonly()
    override fun setBlobString(blobName: String, blobString: String) = readonly()
    override fun deleteBlob(blobName: String) = readonly()
    override fun addLink(linkName: String, target: Entity) = readonly()
    override fun setLink(linkName: String, target: Entity?) = readonly()
    override fun deleteLink(linkName: String, target: Entity) = readonly()
    override fun deleteLinks(linkName: String) = readonly()
    override fun delete() = readonly()
}
