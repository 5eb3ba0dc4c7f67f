/*
 * Keeps conflicts between remote and local entities, keyed by remote entity id in insertion order,
 * plus a cache of remote ids already mapped to local entities. Collectors register conflicts
 * through getOrAddConflict. Import then calls resolve, which returns a cached entity or applies
 * the conflict's resolution or a fallback.
 */
package jetbrains.jetpass.hub2hub.conflicts

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.jetpass.hub2hub.ResolutionType
import jetbrains.jetpass.hub2hub.conflicts.resolution.AbstractConflictResolution
import jetbrains.jetpass.hub2hub.conflicts.resolution.CreateConflictResolution
import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer
import kotlinx.dnq.XdEntity
import mu.KLogging

class ConflictReport(private val executors: ExecutorsContainer,
                     private val remoteId2Conflict: MutableMap<EntityId, EntityConflict> = LinkedHashMap()) : ResolutionProvider {
    /**
     * Maps a remote id to the local entity it was resolved into; it is filled only through
     * resolve(remoteId, localResolved).
     */
    private val resolved = LinkedHashMap<EntityId, XdEntity>()

    /**
     * The first localId stored for a remote id wins; a later call with another localId returns the
     * existing conflict unchanged.
     */
    fun getOrAddConflict(remoteId : EntityId, localId: EntityId): EntityConflict =
            remoteId2Conflict.getOrPut(remoteId) { EntityConflict(localId, remoteId) }

    operator fun get(remoteId : EntityId): EntityConflict? = remoteId2Conflict[remoteId]

    fun getConflicts() = remoteId2Conflict.values.toList()

    fun getUnresolvedConflicts() = getConflicts().filter { !it.hasResolution() }

    fun areAllResolved() = getUnresolvedConflicts().isEmpty()

    override fun toString(): String {
        return StringBuilder().apply {
            // Groups conflicts by type in sorted type order, one per line.
            getConflicts().groupBy { it.type }.toSortedMap().filterValues { it.map { it.remoteId }.isNotEmpty() }.values.forEach {
                it.forEach { appendln(it) }
            }
        }.toString()
    }

    override fun resolve(remoteEntity: Entity, defaultConflict: EntityConflict?, defaultResolution: AbstractConflictResolution): XdEntity {
        val id = remoteEntity.id
        val resolved = getResolved(id)
        val entityType = remoteEntity.type
        if (resolved != null) {
            logger.debug { "Entity already resolved $entityType" }
            return resolved
        }
        logger.debug { "Importing entity with type: $entityType" }
        // A conflict recorded for this remote id takes precedence over the caller's
        // defaultConflict; with neither, or with a conflict lacking a resolution,
        // defaultResolution is used.
        val conflict = remoteId2Conflict[remoteEntity.id] ?: defaultConflict
        val resolution = conflict?.resolution?.also {
            logger.debug { "Resolving conflict with: $it" }
        } ?: run {
            logger.debug { "Resolving entity $entityType with default resolution: $defaultResolution" }
            defaultResolution
        }
        // Passes this report along so the resolution can use its lookups.
        return resolution.resolve(this, remoteEntity)
    }

    override fun resolve(remoteEntity: Entity, defaultConflict: EntityConflict?) =
            resolve(remoteEntity, defaultConflict, CreateConflictResolution(executors))

    override fun resolve(remoteId: EntityId, localResolved: XdEntity) {
        resolved[remoteId] = localResolved
    }

    override fun getResolved(remoteId: EntityId): XdEntity? = resolved[remoteId]

    override fun getSkippedLocals(): List<EntityId> {
        // Conflicts with no resolution yet are not counted as skipped.
        return remoteId2Conflict.filterValues { it.resolution?.type == ResolutionType.SKIP }.values.map { it.localId }
    }


    companion object : KLogging()
}
