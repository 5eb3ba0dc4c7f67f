/*
 * Copies history entries that exist on a remote entity but are missing from a local one. The
 * remote executor collects the uuid-to-action map first. The local executor then creates an
 * XdHistoryUUID for each missing uuid, flushes, and returns the local entity.
 */
package jetbrains.jetpass.hub2hub.conflicts

import jetbrains.exodus.entitystore.EntityId
import jetbrains.jetpass.hub2hub.dnq.flush
import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer
import jetbrains.jetpass.hub2hub.toTransientEntity
import jetbrains.jetpass.userManagement.persistence.dnq.XdHistoryUUID
import jetbrains.jetpass.userManagement.persistence.dnq.XdMergeAction
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.wrapper

fun ExecutorsContainer.copyHistory(from: EntityId, to: EntityId): XdEntity {

    val mergedEntities = remote.execute {
        from.toTransientEntity().wrapper.getHistoryIds()
    }


    return local.execute {
        val last = to.toTransientEntity().wrapper

        val entities = last.getHistoryIds()

        // history entries known on remote but missing locally
        mergedEntities.keys.subtract(entities.keys)
                .forEach {
                    // Only the exact name "DELETE" maps to DELETE; any other name, including a
                    // null action, becomes MERGE.
                    val action = if ("DELETE" == mergedEntities[it]) XdMergeAction.DELETE else XdMergeAction.MERGE

                    XdHistoryUUID.new(it, action).parent = last as XdUUIDObject
                }

        flush()

        last

    }
}

/**
 * The map also holds the entity's own uuid, with a null action unless the entity is itself an
 * XdHistoryUUID. An entity that is not an XdUUIDObject gives an empty map. When uuids repeat, the
 * later history entries overwrite the earlier ones.
 */
private fun XdEntity.getHistoryIds(): Map<String, String?> {

    val historySet = mutableMapOf<String, String?>()
    if (!(this is XdUUIDObject)) return historySet

    val history = mutableListOf<XdUUIDObject>(this)
    val savedHistory = this.history

    history.addAll(savedHistory.asSequence())

    history.forEach {
        historySet[it.uuid] = (it as? XdHistoryUUID)?.action?.name
    }
    return historySet
}
