package jetbrains.jetpass.hub2hub.conflicts.resolution

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.PersistentEntity
import jetbrains.exodus.query.metadata.AssociationEndCardinality
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.hub2hub.Property
import jetbrains.jetpass.hub2hub.ResolutionType
import jetbrains.jetpass.hub2hub.conflicts.ResolutionProvider
import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.session
import kotlinx.dnq.wrapper

/** The imported entity is made anew in the hub: its properties (with the overrides), blobs and links. */
class CreateConflictResolution(
    executors: ExecutorsContainer,
    isDefault: Boolean = true,
    propertyOverrides: Iterable<Property>? = null
) : CopyLinksConflictResolution(executors, ResolutionType.CREATE, isDefault, propertyOverrides) {

    override fun resolve(resolutionProvider: ResolutionProvider, remoteEntity: Entity): XdEntity {
        // what it must link to (its parent too, not its children) comes first, and it is made with those links: a flush
        // while its other links are resolved (a merged one copies its history) must not meet it without them
        val required = executors.remote.execute {
            // Only ends with exactly one target that are not the parent end are taken. An end with
            // no link is passed over.
            remoteEntity.getEntityMetadata().associationEndsMetaData.filter { it.cardinality == AssociationEndCardinality._1 && !it.isParentEnd }
                .mapNotNull { end -> remoteEntity.getLink(end.name)?.let { end.name to resolutionProvider.resolve(it) } }
        }
        // Resolving a required link may come back round and create this entity first. That entity
        // is then returned instead of a second copy.
        resolutionProvider.getResolved(remoteEntity.id)?.let { return it }
        val (properties, blobs) = executors.remote.execute {
            // A transient entity is read through its persistent one. Any other entity must be
            // persistent, or the cast throws.
            val persistent = (remoteEntity as? TransientEntity)?.persistentEntity ?: remoteEntity as PersistentEntity
            // Blobs are read fully into memory here, since the remote store is not reachable
            // inside the local block.
            persistent.getPropertyNames().associateWith { persistent.getProperty(it) } to
                    remoteEntity.blobNames.associateWith { remoteEntity.getBlob(it)?.readBytes() }
        }
        return executors.local.execute {
            val local = SpringStoreContainer.store.session.newEntity(remoteEntity.type)
            // Null values and blobs are not written. The overrides come after, so they replace the
            // imported values.
            properties.forEach { (name, value) -> if (value != null) local.setProperty(name, value) }
            blobs.forEach { (name, value) -> if (value != null) local.setBlob(name, value.inputStream()) }
            propertyOverrides.forEach { local.setProperty(it.name, it.value) }
            required.forEach { (name, target) -> local.addLink(name, target.entity) }
            val resolved = local.wrapper
            // known before its links are copied, so links that lead back to it find it
            resolutionProvider.resolve(remoteEntity.id, resolved)
            copyLinks(resolutionProvider, local, remoteEntity)
            resolved
        }
    }
}
