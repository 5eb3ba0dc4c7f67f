/*
 * Converts conflict reports between their in-memory form and the stored Xd entities, in both
 * directions. Both directions work in two passes. First, every conflict is made with its
 * properties and resolution, in a map from source to result. Second, parent links are set by
 * looking children up in that map, so the order of conflicts does not matter. A child that is not
 * among the report's own conflicts gets no parent. Restoring needs the executors because
 * resolutions run on them.
 */
package jetbrains.jetpass.hub2hub.dnq

import jetbrains.exodus.entitystore.EntityId
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.hub2hub.ResolutionType
import jetbrains.jetpass.hub2hub.conflicts.ConflictReport
import jetbrains.jetpass.hub2hub.conflicts.EntityConflict
import jetbrains.jetpass.hub2hub.conflicts.resolution.AbstractConflictResolution
import jetbrains.jetpass.hub2hub.conflicts.resolution.CreateConflictResolution
import jetbrains.jetpass.hub2hub.conflicts.resolution.MergeConflictResolution
import jetbrains.jetpass.hub2hub.conflicts.resolution.SkipConflictResolution
import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.session

/** Saves the changes of the session the thread works in. */
fun flush() = SpringStoreContainer.store.session.flush()

/** Stores the report, its conflicts and their resolutions. */
fun ConflictReport.persist(): XdConflictReport {
    // The map uses the in-memory conflict objects as keys; conflicts that are equal to each other
    // would share one stored entity.
    val stored = getConflicts().associateWith { conflict ->
        XdEntityConflict.new(conflict.localId, conflict.remoteId).apply {
            conflict.getConflictProps().forEach { conflictProps.add(XdConflictProperty.new(it.name, it.value)) }
            conflict.getAdditionalProps().forEach { additionalProps.add(XdConflictProperty.new(it.name, it.value)) }
            // A conflict with no resolution is stored without one.
            conflict.resolution?.let { resolution = it.persist() }
        }
    }
    // Only children found in this report's map get the link; any other child is left without one.
    stored.forEach { (conflict, xd) -> conflict.children.forEach { stored[it]?.parent = xd } }
    return XdConflictReport.new { stored.values.forEach { conflicts.add(it) } }
}

/**
 * The stored resolution keeps the type, the default flag and the overrides; restore rebuilds the
 * resolution from exactly these.
 */
fun AbstractConflictResolution.persist(): XdConflictResolution =
    XdConflictResolution.create(type, isDefault).also { it.setPropertyOverrides(propertyOverrides) }

/** The stored report, whose resolutions run on [executors]. */
fun XdConflictReport.restore(executors: ExecutorsContainer): ConflictReport {
    val restored = conflicts.asSequence().associateWith { xd ->
        EntityConflict(xd.local, xd.remote).apply {
            // Properties stored without a value give no Property and are dropped.
            xd.conflictProps.asSequence().mapNotNull { it.toProperty() }.forEach { addConflictingProperty(it) }
            xd.additionalProps.asSequence().mapNotNull { it.toProperty() }.forEach { addProperty(it) }
            // The local id is passed on, because MERGE and SKIP resolutions restored below target
            // that entity.
            resolution = xd.resolution?.restore(executors, xd.local)
        }
    }
    // The set of children is exposed as read-only, so it is cast in order to add the restored
    // child to it.
    restored.forEach { (xd, conflict) -> xd.parent?.let { restored[it] }?.let { (it.children as MutableSet).add(conflict) } }
    // The LinkedHashMap keeps the stored order of conflicts. A later conflict with the same remote
    // id replaces an earlier one.
    return ConflictReport(executors, restored.values.associateByTo(LinkedHashMap()) { it.remoteId })
}

/** The resolution to run; null while the administrator is still to choose (ASK). */
fun XdConflictResolution.restore(executors: ExecutorsContainer, localId: EntityId): AbstractConflictResolution? {
    // Overrides are read for every type, but SKIP does not take them.
    val overrides = propertyOverrides.asSequence().mapNotNull { it.toProperty() }.toList()
    // The match covers every ResolutionType. ASK restores to null, so such a conflict has no
    // resolution to run.
    return when (resolutionType) {
        ResolutionType.CREATE -> CreateConflictResolution(executors, isDefault, overrides)
        ResolutionType.MERGE -> MergeConflictResolution(executors, localId, isDefault, overrides)
        ResolutionType.SKIP -> SkipConflictResolution(executors, localId, isDefault)
        ResolutionType.ASK -> null
    }
}
