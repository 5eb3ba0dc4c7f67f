/*
 * Listens to the entity store once startListen has registered it, and turns each flushed change
 * into audit event data. An entity type with no descriptor, or an entity that is not a uuid
 * object, gives no event. An update gives an event only when a mapped property or link changed.
 * Saving goes through a queue: saveChanges adds a data set and then drains the queue, saving each
 * set in a new transaction. Call stopListen before startListen again; startListen overwrites the
 * kept store reference.
 */
package jetbrains.jetpass.dao.dnq.api.event

import java.util.concurrent.ConcurrentLinkedQueue
import jetbrains.exodus.database.EntityChangeType
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.security.xdPrincipal
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEventType
import jetbrains.jetpass.userManagement.persistence.event.change.DataSet
import jetbrains.jetpass.userManagement.persistence.event.change.EntityData
import jetbrains.jetpass.userManagement.persistence.event.change.EventData
import jetbrains.jetpass.userManagement.persistence.event.change.EventOwner
import jetbrains.jetpass.userManagement.persistence.event.change.FieldChangeData
import jetbrains.jetpass.userManagement.persistence.event.change.IdEntityData
import jetbrains.jetpass.userManagement.persistence.event.change.LinkChangeData
import jetbrains.jetpass.userManagement.persistence.event.change.PropertyChangeData
import jetbrains.jetpass.userManagement.persistence.event.mapping.MappedFieldDescriptor
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component

/**
 * The audit of the hub: each flush of a uuid object whose type the audit describes becomes an
 * event with the changed fields (secret ones without their values), and the events of a flush are
 * saved together after it, in a transaction of their own.
 */
@Component("eventListener")
class JetPassEventListener : EventListener() {

    private val container: JetPassDAOContainer by bean("daoContainer")

    private val hubPrincipalManager: HubPrincipalManager by bean()

    /**
     * Data sets waiting to be saved. It is a concurrent queue, so flushes on several threads may
     * add to it and drain it at the same time.
     */
    private val pending = ConcurrentLinkedQueue<DataSet>()

    /**
     * The store the listener was added to, kept so stopListen removes it from that same store;
     * null while not listening.
     */
    private var store: TransientEntityStore? = null

    fun startListen() {
        store = container.store.also { it.addListener(this) }
    }

    fun stopListen() {
        store?.removeListener(this)
        store = null
    }

    /**
     * Saves the events of the flushes so far.
     */
    fun forceChangesSave() {
        // Polls until the queue is empty, so a caller also saves sets queued by other threads.
        // Each poll hands a set to one caller only, so no set is saved twice.
        while (true) {
            val changes = pending.poll() ?: break
            // isNew = true runs each save in a transaction of its own rather than in the one being
            // flushed.
            legacyTransactional(isNew = true) { changes.save() }
        }
    }

    /**
     * The event's owner is the current thread's principal entity; with no principal the event has
     * no owner.
     */
    override fun getPrincipal(): EventOwner? = hubPrincipalManager.xdPrincipal?.let { EventOwner(it) }

    override fun handleChange(change: TransientEntityChange): Iterable<EventData> {
        val entity = change.transientEntity
        val descriptor = container.getDescriptorForEntityType(entity.type) ?: return emptyList()
        // For a removal the snapshot entity is read instead of the transient one. Entities that
        // are not uuid objects are not audited.
        val xd = (if (change.changeType == EntityChangeType.REMOVE) change.snapshotEntity else entity).toXd<XdEntity>() as? XdUUIDObject
            ?: return emptyList()
        val type = when (change.changeType) {
            EntityChangeType.ADD -> XdEventType.CREATE
            EntityChangeType.UPDATE -> XdEventType.UPDATE
            EntityChangeType.REMOVE -> XdEventType.REMOVE
        }
        val fieldChanges = ArrayList<FieldChangeData>()
        // Only updates collect field changes; created and removed entities give an event with an
        // empty change list.
        if (change.changeType == EntityChangeType.UPDATE) {
            change.changedProperties.orEmpty().forEach { name ->
                if (descriptor.fields[name] is MappedFieldDescriptor) {
                    // Records the old and new values; the last argument marks fields the
                    // descriptor hides from the log.
                    fieldChanges += PropertyChangeData(name, null, entity.getPropertyOldValue(name), entity.getProperty(name),
                        descriptor.isHiddenFromLog(name))
                }
            }
            change.changedLinks.orEmpty().forEach { name ->
                if (descriptor.fields[name] is MappedFieldDescriptor) {
                    // Linked entities are turned into data, with the added ones and the removed
                    // ones kept apart.
                    fieldChanges += LinkChangeData(name, null,
                        entity.getAddedLinks(name).map { it.toData() },
                        entity.getRemovedLinks(name).map { it.toData() })
                }
            }
            // An update that touched only unmapped fields produces no event.
            if (fieldChanges.isEmpty()) return emptyList()
        }
        return listOf(EventData(type, xd, fieldChanges))
    }

    private fun jetbrains.exodus.entitystore.Entity.toData(): EntityData {
        val xd = toXd<XdEntity>()
        // Uuid objects keep their uuid and presentation; other entities keep only their type id
        // and entity id.
        return if (xd is XdUUIDObject) IdEntityData(xd.uuid, xd.presentation, id.typeId, id) else EntityData(null, id.typeId, id)
    }

    override fun saveChanges(changes: DataSet) {
        // Queued first and then drained straight away, which also saves any sets still left from
        // other callers.
        pending += changes
        forceChangesSave()
    }
}
