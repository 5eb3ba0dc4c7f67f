package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdRequiredStringProp
import java.util.UUID

/**
 * An entity known to the outside by a uuid. The uuids of entities merged into it or deleted in
 * its favour stay in its history, so ids handed out earlier still resolve to it.
 */
abstract class XdUUIDObject(entity: Entity) : XdEntity(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdUUIDObject>("JPUUIDObject")

    /**
     * Unique across all uuid objects and stored trimmed.
     */
    var uuid by xdRequiredStringProp(unique = true, trimmed = true)

    val history: XdMutableQuery<XdHistoryUUID> by xdChildren0_N(XdHistoryUUID::parent)

    /** The id the entity is known by outside: its uuid. */
    val id: String
        get() = uuid

    /** How the entity is named in events and logs. */
    open val presentation: String
        get() = uuid

    /**
     * Every new entity gets a uuid on creation, so the required uuid holds before the first flush.
     */
    override fun constructor() {
        super.constructor()
        initUUID()
    }

    /** Gives the entity a random uuid unless it has one. */
    fun initUUID() {
        // Reads the stored property directly; null and empty both count as missing, and an
        // existing uuid is kept.
        if ((entity.getProperty(XdUUIDObject::uuid.name) as? String).isNullOrEmpty()) {
            uuid = UUID.randomUUID().toString()
        }
    }

    /**
     * Deletes the entity; with a successor, the successor takes over its uuid and history, marked
     * with the action, so the old uuid resolves to the successor.
     */
    fun delete(successor: XdUUIDObject?, action: XdMergeAction) {
        // With no successor, or the entity itself, the uuid and history are deleted along with it.
        if (successor != null && successor != this) {
            // The history moves before delete(), which would otherwise take the children with it.
            // toList() snapshots the history before reparenting empties it.
            history.toList().forEach { it.parent = successor }
            XdHistoryUUID.new(uuid, action).parent = successor
        }
        delete()
    }
}
