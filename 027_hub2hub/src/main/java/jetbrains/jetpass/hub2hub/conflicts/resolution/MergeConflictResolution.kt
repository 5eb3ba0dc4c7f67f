/*
 * Merges an imported entity into an existing local one rather than creating it. First the imported
 * entity's history is copied onto the local entity. Then, inside the local executor, the pairing
 * is recorded, the property overrides are written and the remote links are copied. The
 * resolveLinked override decides which remote links are added. Remote parents are never added, and
 * neither are to-one links the local entity already fills. The local entity's own values are
 * untouched unless an override names them.
 */
package jetbrains.jetpass.hub2hub.conflicts.resolution

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.query.metadata.AssociationEndCardinality
import jetbrains.exodus.query.metadata.AssociationEndMetaData
import jetbrains.jetpass.hub2hub.Property
import jetbrains.jetpass.hub2hub.ResolutionType
import jetbrains.jetpass.hub2hub.conflicts.ResolutionProvider
import jetbrains.jetpass.hub2hub.conflicts.copyHistory
import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer
import kotlinx.dnq.XdEntity

/**
 * The imported entity becomes the local one [localId]: the local entity keeps its own values (but the overrides)
 * and children, takes the imported one's uuid and history, and gains its links to other entities.
 */
class MergeConflictResolution(
    executors: ExecutorsContainer,
    private val localId: EntityId,
    isDefault: Boolean = true,
    propertyOverrides: Iterable<Property>? = null
) : CopyLinksConflictResolution(executors, ResolutionType.MERGE, isDefault, propertyOverrides) {

    override fun resolve(resolutionProvider: ResolutionProvider, remoteEntity: Entity): XdEntity {
        // The history copy runs before the local transaction below opens, and yields the local
        // entity as an XdEntity.
        val local = executors.copyHistory(remoteEntity.id, localId)
        return executors.local.execute {
            // Recorded before links are copied, so a link cycle that leads back to this remote
            // entity resolves to the local one instead of resolving it again.
            resolutionProvider.resolve(remoteEntity.id, local)
            // Overrides win over the local entity's current values; properties not overridden keep
            // their local values.
            propertyOverrides.forEach { local.entity.setProperty(it.name, it.value) }
            copyLinks(resolutionProvider, local.entity, remoteEntity)
            local
        }
    }

    /**
     * Called once per association end while links are copied; an empty result adds nothing for
     * that end.
     */
    override fun resolveLinked(
        resolutionProvider: ResolutionProvider,
        localLinks: EntityIterable,
        remoteLinks: EntityIterable,
        metaData: AssociationEndMetaData
    ): Iterable<Entity> = when {
        // A parent end is never taken from the remote side, so the local entity stays under its
        // own parent.
        metaData.isParentEnd -> emptyList()
        // A 0..1 or 1 end that already has a local target keeps it. For example, if the local
        // entity links one owner and the remote one links another, no link is added. Many-ends and
        // empty to-one ends fall through to the inherited copy.
        localLinks.iterator().hasNext() && (metaData.cardinality == AssociationEndCardinality._0_1 || metaData.cardinality == AssociationEndCardinality._1) -> emptyList()
        else -> super.resolveLinked(resolutionProvider, localLinks, remoteLinks, metaData)
    }
}
