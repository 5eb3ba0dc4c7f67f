// Stand-in for the entity store library's TransientEntityImpl: an entity read and written through the
// current session of its store; the session's transaction holds its unflushed changes.
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.*
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import java.io.InputStream

open class TransientEntityImpl(override val store: TransientEntityStoreImpl, private val id: PersistentEntityId) : TransientEntity {
    private val pstore get() = store.persistentStore as PersistentEntityStoreImpl
    internal val session: TransientSessionImpl get() = store.threadSessionOrThrow
    private val txn get() = session.persistentTransaction

    override fun getId(): PersistentEntityId = id
    override fun getType(): String = pstore.state.typeName(id.typeId) ?: throw IllegalStateException("Unknown entity type id ${id.typeId}")
    override val persistentEntity: PersistentEntity get() = PersistentEntity(pstore, id)
    override val isReadonly: Boolean get() = false

    override val isNew: Boolean get() = txn.committedData(id) == null && txn.data(id) != null
    override val isRemoved: Boolean get() = store.threadSession?.persistentTransaction.let { if (it != null) it.data(id) == null else pstore.state.get(id) == null }

    override fun hasChanges(): Boolean = session.changedNames(id) != null
    override fun hasChanges(property: String): Boolean = session.changedNames(id)?.contains(property) == true
    override fun getPropertyOldValue(property: String): Comparable<*>? = txn.committedData(id)?.props?.get(property)
    override fun getAddedLinks(name: String): EntityIterable = linkDiff(name, added = true)
    override fun getRemovedLinks(name: String): EntityIterable = linkDiff(name, added = false)

    private fun linkDiff(name: String, added: Boolean) = EntityIterableBase {
        val old = txn.committedData(id)?.links?.get(name) ?: emptySet<PersistentEntityId>()
        val new = txn.data(id)?.links?.get(name) ?: emptySet<PersistentEntityId>()
        (if (added) new - old else old - new).map { TransientEntityImpl(store, it) }
    }

    private fun writable(): PersistentEntity {
        if (session.isReadonly) throw jetbrains.exodus.env.ReadonlyTransactionException()
        return persistentEntity
    }

    override fun getProperty(propertyName: String) = persistentEntity.getProperty(propertyName)
    override fun setProperty(propertyName: String, value: Comparable<*>) = writable().setProperty(propertyName, value)
    override fun deleteProperty(propertyName: String) = writable().deleteProperty(propertyName)
    override fun getBlob(blobName: String) = persistentEntity.getBlob(blobName)
    override fun getBlobString(blobName: String) = persistentEntity.getBlobString(blobName)
    override fun setBlob(blobName: String, blob: InputStream) = writable().setBlob(blobName, blob)
    override fun setBlobString(blobName: String, blobString: String) = writable().setBlobString(blobName, blobString)
    override fun deleteBlob(blobName: String) = writable().deleteBlob(blobName)
    override fun getBlobNames() = persistentEntity.getBlobNames()

    override fun addLink(linkName: String, target: Entity) = writable().addLink(linkName, target)
    override fun getLink(linkName: String): Entity? = persistentEntity.linkIds(linkName).firstOrNull()?.let { TransientEntityImpl(store, it) }
    override fun setLink(linkName: String, target: Entity?) = writable().setLink(linkName, target)
    override fun getLinks(linkName: String): EntityIterable =
        EntityIterableBase { persistentEntity.linkIds(linkName).map { TransientEntityImpl(store, it) } }
    override fun deleteLink(linkName: String, target: Entity) = writable().deleteLink(linkName, target)
    override fun deleteLinks(linkName: String) = writable().deleteLinks(linkName)

    override fun delete(): Boolean = session.deleteEntity(this)

    override fun equals(other: Any?) = other is TransientEntity && other.id == id && other.store === store
    override fun hashCode() = id.hashCode()
    override fun toString() = "${pstore.state.typeName(id.typeId)}[$id]"
}
