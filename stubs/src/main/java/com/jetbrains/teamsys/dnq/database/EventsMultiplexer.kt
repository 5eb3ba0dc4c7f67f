// Stand-in for the entity store library's events multiplexer: passes each flushed entity change to the
// listeners registered for the entity's type or one of its supertypes.
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.database.*
import jetbrains.exodus.entitystore.Entity
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class EventsMultiplexer(private val store: TransientEntityStore) : IEventsMultiplexer, TransientStoreSessionListener {
    private val listeners = ConcurrentHashMap<String, CopyOnWriteArrayList<IEntityListener<*>>>()

    override fun addListener(entityType: String, listener: IEntityListener<*>) {
        listeners.computeIfAbsent(entityType) { CopyOnWriteArrayList() }.add(listener)
    }

    override fun removeListener(entityType: String, listener: IEntityListener<*>) {
        listeners[entityType]?.remove(listener)
    }

    @Suppress("UNCHECKED_CAST")
    private fun listenersOf(type: String): List<IEntityListener<Entity>> {
        val types = store.modelMetaData?.getEntityMetaData(type)?.thisAndSuperTypes?.map { it.type } ?: listOf(type)
        return types.flatMap { listeners[it] ?: emptyList<IEntityListener<*>>() } as List<IEntityListener<Entity>>
    }

    private fun fire(changes: Set<TransientEntityChange>, phase: Int) {
        for (change in changes) {
            val current = change.transientEntity
            val old = change.snapshotEntity
            for (l in listenersOf(if (change.changeType == EntityChangeType.REMOVE) old.type else current.type)) {
                when (change.changeType) {
                    EntityChangeType.ADD -> when (phase) { 0 -> l.addedSyncBeforeConstraints(current); 1 -> l.addedSync(current); else -> l.addedAsync(current) }
                    EntityChangeType.UPDATE -> when (phase) { 0 -> l.updatedSyncBeforeConstraints(old, current); 1 -> l.updatedSync(old, current); else -> l.updatedAsync(old, current) }
                    EntityChangeType.REMOVE -> when (phase) { 0 -> l.removedSyncBeforeConstraints(old); 1 -> l.removedSync(old); else -> l.removedAsync(old) }
                }
            }
        }
    }

    override fun beforeFlushBeforeConstraints(session: TransientStoreSession, changedEntities: Set<TransientEntityChange>) = fire(changedEntities, 0)

    override fun flushed(session: TransientStoreSession, changedEntities: Set<TransientEntityChange>) {
        fire(changedEntities, 1)
        // In this stub the async callbacks run on the flushing thread, inside the same call and
        // right after the sync ones. The library's multiplexer instead hands them to its job
        // processor, which runs them later and apart from the flush.
        fire(changedEntities, 2)
    }
}
