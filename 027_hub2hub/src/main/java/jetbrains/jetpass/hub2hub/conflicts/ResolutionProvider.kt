package jetbrains.jetpass.hub2hub.conflicts

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.jetpass.hub2hub.conflicts.resolution.AbstractConflictResolution
import kotlinx.dnq.XdEntity

/** Gives the local entity an imported entity becomes, each imported entity once. */
interface ResolutionProvider {
    fun resolve(remoteEntity: Entity, defaultConflict: EntityConflict?, defaultResolution: AbstractConflictResolution): XdEntity

    fun resolve(remoteEntity: Entity, defaultConflict: EntityConflict? = null): XdEntity

    /** Records that the imported entity became [localResolved]. */
    fun resolve(remoteId: EntityId, localResolved: XdEntity)

    /**
     * Null while the imported entity has not been resolved yet; CreateConflictResolution checks it
     * so that one imported entity is never made twice.
     */
    fun getResolved(remoteId: EntityId): XdEntity?

    /** The local entities that imported ones were skipped for. */
    fun getSkippedLocals(): List<EntityId>
}
