package jetbrains.jetpass.hub2hub.conflicts.resolution

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.jetpass.hub2hub.ResolutionType
import jetbrains.jetpass.hub2hub.conflicts.ResolutionProvider
import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer
import jetbrains.jetpass.hub2hub.toTransientEntity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.wrapper

/** The imported entity is left out: links to it lead to the local entity [localId], which stays as it is. */
class SkipConflictResolution(
    private val executors: ExecutorsContainer,
    private val localId: EntityId,
    isDefault: Boolean = false
) : AbstractConflictResolution(ResolutionType.SKIP, isDefault) {

    /**
     * Nothing is written to the local entity. Only the mapping from the imported id is recorded
     * before the entity is returned.
     */
    override fun resolve(resolutionProvider: ResolutionProvider, remoteEntity: Entity): XdEntity = executors.local.execute {
        localId.toTransientEntity().wrapper.also { resolutionProvider.resolve(remoteEntity.id, it) }
    }
}
