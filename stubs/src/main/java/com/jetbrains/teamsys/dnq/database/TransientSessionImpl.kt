// Stand-in for the entity store library's TransientSessionImpl: a session over one persistent transaction.
// Deleting applies the links' delete policies; flush runs the beforeFlush hooks, deletes children taken from
// their parent, runs the listeners, checks required and unique properties, required links and links left to
// deleted entities, then saves.
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.database.*
import jetbrains.exodus.database.exceptions.*
import jetbrains.exodus.entitystore.*
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import jetbrains.exodus.query.metadata.AssociationEndMetaData
import jetbrains.exodus.query.metadata.ModelMetaDataImpl
import jetbrains.exodus.query.metadata.SimplePropertyMetaDataImpl

class TransientSessionImpl(override val store: TransientEntityStoreImpl, override val isReadonly: Boolean) : TransientStoreSession {
    private val pstore = store.persistentStore as PersistentEntityStoreImpl
    override val persistentTransaction: PersistentStoreTransaction = if (isReadonly) pstore.beginReadonlyTransaction() else pstore.beginTransaction()
    override var isOpened = true
        private set
    /** Links of live entities to deleted ones whose policy is to fail: (source, link end, target). */
    private val failedDeletes = ArrayList<Triple<PersistentEntityId, AssociationEndMetaData, PersistentEntityId>>()

    private val model get() = store.modelMetaData as? ModelMetaDataImpl

    private fun checkOpen() { if (!isOpened) throw IllegalStateException("Session is closed") }

    override fun newEntity(entityType: String): TransientEntity {
        checkOpen()
        return TransientEntityImpl(store, persistentTransaction.newEntity(entityType).id)
    }

    override fun newEntity(entity: Entity): TransientEntity =
        if (entity is TransientEntityImpl && entity.store === store && entity !is TransientEntitySnapshot) entity
        else TransientEntityImpl(store, PersistentEntityId(entity.id))

    override fun getEntity(id: EntityId): TransientEntity {
        checkOpen()
        if (persistentTransaction.data(id) == null) throw EntityRemovedInDatabaseException(pstore.state.typeName(id.typeId) ?: "?", id)
        return TransientEntityImpl(store, PersistentEntityId(id))
    }

    override fun getAll(entityType: String): EntityIterable = EntityIterableBase {
        val types = model?.thisAndAllSubTypes(entityType) ?: listOf(entityType)
        types.flatMap { persistentTransaction.ids(it) }.map { TransientEntityImpl(store, it) }
    }

    /** Its snapshot is a read-only transaction that sees the data as last flushed. */
    val transientChangesTracker: TransientChangesTracker
        get() = TransientChangesTracker(PersistentStoreTransaction(pstore, true))

    override fun hasChanges() = persistentTransaction.hasChanges()
    override fun setUpgradeHook(hook: Runnable?) { persistentTransaction.upgradeHook = hook }

    /** Runs a change made outside of entity setters, such as an index update from a listener. */
    fun addChangeAndRun(change: () -> Boolean): Boolean = change()

    /** Names of the properties, blobs and links changed since the last flush; null if the entity is unchanged. */
    internal fun changedNames(id: PersistentEntityId): Set<String>? {
        val old = persistentTransaction.committedData(id)
        val new = persistentTransaction.data(id)
        if (old === new) return null
        if (old == null || new == null) return (old ?: new)?.let { it.props.keys + it.blobs.keys + it.links.keys } ?: emptySet()
        val names = HashSet<String>()
        (old.props.keys + new.props.keys).filterTo(names) { old.props[it] != new.props[it] }
        (old.blobs.keys + new.blobs.keys).filterTo(names) { !java.util.Arrays.equals(old.blobs[it], new.blobs[it]) }
        (old.links.keys + new.links.keys).filterTo(names) { (old.links[it] ?: emptySet<PersistentEntityId>()) != (new.links[it] ?: emptySet<PersistentEntityId>()) }
        return names.takeIf { it.isNotEmpty() }
    }

    // ---- delete

    internal fun deleteEntity(entity: TransientEntity): Boolean {
        checkOpen()
        val id = PersistentEntityId(entity.id)
        if (persistentTransaction.data(id) == null) return false
        TransientEntityStoreImpl.defaultModel?.destructor(entity)
        if (persistentTransaction.data(id) == null) return false
        val type = entity.type
        val model = model
        val metaData = model?.getEntityMetaData(type)
        val cascade = LinkedHashSet<TransientEntity>()
        // the entity's own links: targets deleted with it
        metaData?.associationEndsMetaData?.forEach { end ->
            if (end.cascadeDelete || end.isParentEnd) entity.getLinks(end.name).forEach { cascade.add(it as TransientEntity) }
        }
        // links of other entities to it
        model?.incomingEnds(type)?.forEach { end ->
            val opposite = if (end.associationMetaData.targetEnd != null) end.associationMetaData.getOppositeEnd(end) else null
            val sources: Iterable<Entity> = if (opposite != null) entity.getLinks(opposite.name)
            else getAll(end.ownerEntityType).filter { source -> source.getLinks(end.name).any { it.id == id } }
            sources.forEach { source ->
                val childOfDeleted = opposite?.isParentEnd == true
                when {
                    end.targetCascadeDelete || childOfDeleted || opposite?.cascadeDelete == true -> cascade.add(source as TransientEntity)
                    end.targetClearOnDelete || end.isParentEnd || opposite?.clearOnDelete == true -> source.deleteLink(end.name, entity)
                    else -> failedDeletes.add(Triple(PersistentEntityId(source.id), end, id))
                }
            }
        }
        persistentTransaction.deleteData(id)
        cascade.forEach { deleteEntity(it) }
        return true
    }

    // ---- flush

    private fun collectChanges(): MutableSet<TransientEntityChange> {
        val changes = LinkedHashSet<TransientEntityChange>()
        for (id in persistentTransaction.changedIds()) {
            val old = persistentTransaction.committedData(id)
            val new = persistentTransaction.data(id)
            val names = changedNames(id) ?: continue
            val (type, snapshotData) = when {
                old == null && new == null -> continue
                old == null -> EntityChangeType.ADD to new
                new == null -> EntityChangeType.REMOVE to old
                else -> EntityChangeType.UPDATE to old
            }
            val linkNames = ((old?.links?.keys ?: emptySet()) + (new?.links?.keys ?: emptySet())).filterTo(HashSet()) { it in names }
            changes.add(TransientEntityChange(type, TransientEntityImpl(store, id), TransientEntitySnapshot(store, id, snapshotData), names - linkNames, linkNames))
        }
        return changes
    }

    private fun runBeforeFlushHooks() {
        val model = TransientEntityStoreImpl.defaultModel ?: return
        val processed = HashSet<PersistentEntityId>()
        while (true) {
            val pending = persistentTransaction.changedIds().filter { it !in processed }
            if (pending.isEmpty()) return
            pending.forEach { id ->
                processed.add(id)
                if (persistentTransaction.data(id) != null && changedNames(id) != null) model.beforeFlush(TransientEntityImpl(store, id))
            }
        }
    }

    /** Children that have no parent now (new ones that must have one, or ones that had one) are deleted, as the store does with orphans. */
    private fun deleteOrphans() {
        val model = model ?: return
        persistentTransaction.changedIds().forEach { id ->
            val old = persistentTransaction.committedData(id)
            val new = persistentTransaction.data(id) ?: return@forEach
            val toParent = model.getEntityMetaData(pstore.state.typeName(id.typeId) ?: return@forEach)?.associationEndsMetaData.orEmpty()
                .filter { it.associationMetaData.targetEnd != null && it.associationMetaData.getOppositeEnd(it).isParentEnd }
            val hadParent = if (old == null) toParent.any { it.cardinality.isRequired } else toParent.any { !old.links[it.name].isNullOrEmpty() }
            if (hadParent && toParent.all { new.links[it.name].isNullOrEmpty() }) {
                deleteEntity(TransientEntityImpl(store, id))
            }
        }
    }

    private fun checkConstraints(changes: Set<TransientEntityChange>): Set<DataIntegrityViolationException> {
        val errors = LinkedHashSet<DataIntegrityViolationException>()
        val model = model
        for (change in changes) {
            if (change.changeType == EntityChangeType.REMOVE) continue
            val entity = change.transientEntity
            val metaData = model?.getEntityMetaData(entity.type) ?: continue
            for (owner in metaData.thisAndSuperTypes) {
                for (property in owner.ownProperties.values) {
                    if (property !is SimplePropertyMetaDataImpl) continue
                    val value = entity.getProperty(property.name) ?: entity.getBlobString(property.name)
                    if (property.isRequired && (value == null || value == "")) errors.add(NullPropertyException(entity, property.name))
                    if (property.isUnique && value != null && (change.changeType == EntityChangeType.ADD || change.changedProperties?.contains(property.name) == true)) {
                        val clash = getAll(owner.type).any { other -> other.id != entity.id && sameValue(other.getProperty(property.name), value) }
                        if (clash) errors.add(UniqueIndexViolationException(entity, property.name, value))
                    }
                }
            }
            for (end in metaData.associationEndsMetaData) {
                if (end.cardinality.isRequired && entity.getLinks(end.name).isEmpty()) errors.add(NullPropertyException(entity, end.name))
            }
        }
        failedDeletes.filter { (source, end, target) ->
            persistentTransaction.data(target) == null && persistentTransaction.data(source)?.links?.get(end.name)?.contains(target) == true
        }.groupBy { it.third }.forEach { (target, violations) ->
            val deleted = TransientEntitySnapshot(store, target, persistentTransaction.committedData(target))
            val perLink = violations.groupBy { it.second }.map { (end, list) ->
                IncomingLinkViolation(end.name).apply {
                    list.forEach { (source, _, _) ->
                        val sourceEntity = TransientEntityImpl(store, source)
                        entitiesCausedViolation.add(sourceEntity)
                        end.targetDeleteFailMessage?.let { messages.add(it(sourceEntity, deleted)) }
                    }
                }
            }
            errors.add(CantRemoveEntityException(deleted, "Can't delete $deleted: " + perLink.flatMap { it.createPerTypeErrorMessage() }.joinToString("; "), perLink))
        }
        return errors
    }

    private fun sameValue(a: Any?, b: Any): Boolean = if (a is String && b is String) a.equals(b, ignoreCase = true) else a == b

    override fun flush() {
        checkOpen()
        if (!persistentTransaction.hasChanges()) return
        runBeforeFlushHooks()
        deleteOrphans()
        store.forEachListener { it.beforeFlushBeforeConstraints(this, collectChanges()) }
        val changes = collectChanges()
        val errors = checkConstraints(changes)
        if (errors.isNotEmpty()) {
            store.forEachListener { it.afterConstraintsFail(this, errors) }
            throw ConstraintsValidationException(errors)
        }
        store.forEachListener { it.beforeFlushAfterConstraints(this, changes) }
        // Flushed once here; the library's session, when the persistent flush is refused for a
        // concurrent change, reverts, replays its recorded changes and tries again.
        persistentTransaction.flush()
        failedDeletes.clear()
        store.forEachListener { it.flushed(this, changes) }
    }

    override fun revert() {
        checkOpen()
        persistentTransaction.revert()
        failedDeletes.clear()
    }

    override fun commit() {
        checkOpen()
        try {
            flush()
        } catch (e: Throwable) {
            abort()
            throw e
        }
        close { persistentTransaction.commit() }
    }

    override fun abort() {
        if (isOpened) close { persistentTransaction.abort() }
    }

    private fun close(finish: () -> Unit) {
        isOpened = false
        try { finish() } finally { store.sessionClosed(this) }
    }
}
