/*
 * Copies the outgoing links of a remote entity onto a local entity during conflict resolution.
 * copyLinks reads every association end from the remote entity's type metadata. For each end it
 * resolves the remote targets inside the remote executor through resolveLinked, which subclasses
 * may override. It then attaches the results to the local entity. Targets that the resolution
 * provider reports as skipped go through a separate branch by association type, and required
 * undirected links also get their opposite end written on the skipped entity.
 */
package jetbrains.jetpass.hub2hub.conflicts.resolution

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.PersistentEntity
import jetbrains.exodus.query.metadata.AssociationEndCardinality
import jetbrains.exodus.query.metadata.AssociationEndMetaData
import jetbrains.exodus.query.metadata.AssociationType
import jetbrains.exodus.query.metadata.EntityMetaData
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.hub2hub.Property
import jetbrains.jetpass.hub2hub.ResolutionType
import jetbrains.jetpass.hub2hub.conflicts.ResolutionProvider
import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer

abstract class CopyLinksConflictResolution(
    val executors: ExecutorsContainer,
    type: ResolutionType,
    isDefault: Boolean,
    propertyOverrides: Iterable<Property>? = null
) : AbstractConflictResolution(type, isDefault, propertyOverrides) {

    /**
     * The default ignores localLinks and maps each remote target through the provider, keeping the
     * order of remoteLinks; overrides can use localLinks to merge or filter.
     */
    protected open fun resolveLinked(
        resolutionProvider: ResolutionProvider,
        localLinks: EntityIterable,
        remoteLinks: EntityIterable,
        metaData: AssociationEndMetaData
    ): Iterable<Entity> {
        return remoteLinks.map {
            logger.debug { "Resolving link ${metaData.name} to ${it.type}" }
            resolutionProvider.resolve(it).entity
        }
    }

    protected fun copyLinks(
        resolutionProvider: ResolutionProvider,
        local: Entity,
        remote: Entity
    ) {
        // Local links are read outside the executor and remote links inside it. Because map on an
        // iterable is eager, all resolution for an end finishes within its execute call.
        val linksByMetaData = remote.getEntityMetadata().associationEndsMetaData.associateWith { linkMetaData ->
            val localLinks = local.getLinks(linkMetaData.name)
            executors.remote.execute<Iterable<Entity>> {
                resolveLinked(resolutionProvider, localLinks, remote.getLinks(linkMetaData.name), linkMetaData)
            }
        }
        // Read once, after every association end has been resolved, and then shared by all ends.
        val skippedIds = resolutionProvider.getSkippedLocals()
        linksByMetaData.forEach { (linkMetaData, values) ->

            values.forEach { linkedEntity ->
                val persistentEntity: PersistentEntity = when (linkedEntity) {
                    is PersistentEntity -> linkedEntity
                    is TransientEntity -> linkedEntity.persistentEntity
                    else -> throw IllegalStateException("Unknown Entity subtype: ${linkedEntity.javaClass}")
                }

                // Comparison is by persistent id, which is why transient wrappers are unwrapped
                // first.
                if (!skippedIds.contains(persistentEntity.id)) {
                    // linked entity was not skipped so just add the link
                    local.addLink(linkMetaData.name, persistentEntity)
                } else {
                    val associationMetaData = linkMetaData.associationMetaData
                    when (associationMetaData.type) {
                        AssociationType.Directed -> {
                            // Directed links have no opposite end to maintain, so a skipped target
                            // is linked like any other.
                            local.addLink(linkMetaData.name, persistentEntity)
                        }
                        AssociationType.Undirected -> {
                            // A required end has cardinality _1 or _1_n. Optional undirected links
                            // to a skipped entity (_0_1 or _0_n) fall through and are not added at
                            // all.
                            if (isRequired(linkMetaData)) {
                                logger.debug { "Found a required undirected link $local [${linkMetaData.name}] to a skipped entity $persistentEntity" }

                                local.addLink(linkMetaData.name, persistentEntity)

                                // The link is undirected, so its opposite end has to be set on the skipped entity as well
                                val oppositeMetaData = linkMetaData.associationMetaData.getOppositeEnd(linkMetaData)

                                // A scalar opposite end holds at most one entity, so it can only
                                // be set when empty.
                                if (isScalar(oppositeMetaData)) {
                                    logger.debug { "Setting opposite link ${oppositeMetaData.name} for the skipped entity $persistentEntity to the $local" }

                                    // Opposite link is scalar, so we can only set it if not already set:
                                    val oppositeValue = persistentEntity.getLink(oppositeMetaData.name)
                                    // There are three outcomes: if the end is empty it is set to
                                    // local, if it already points to local nothing happens, and
                                    // otherwise a warning is logged with a stack trace while the
                                    // link from local stays added.
                                    if (oppositeValue == null) {
                                        persistentEntity.setLink(oppositeMetaData.name, local)
                                    } else if (oppositeValue != local) {
                                        logger.warn(Exception()) {
                                            "Found an unresolved conflict! Entity [$local] has a required undirected association [${linkMetaData.name}] " +
                                            "to [$persistentEntity] but it is not possible to set the opposite end [${oppositeMetaData.name}] as it is scalar " +
                                            "and already has a value [$oppositeValue]"
                                        }
                                    }
                                } else {
                                    // Opposite link is many, so we can just add a value:
                                    val oppositeLinks = persistentEntity.getLinks(oppositeMetaData.name)
                                    // The contains check keeps local from being added twice to the
                                    // skipped entity's many-valued end.
                                    if (!oppositeLinks.contains(local)) {
                                        logger.debug { "Adding a value to the opposite link ${oppositeMetaData.name} for the skipped entity $persistentEntity. Value: $local" }
                                        persistentEntity.addLink(oppositeMetaData.name, local)
                                    }
                                }
                            }
                        }
                        AssociationType.Aggregation -> {
                            // Aggregation links to skipped targets are kept unchanged, the same
                            // way as directed ones.
                            local.addLink(linkMetaData.name, persistentEntity)
                        }
                        else -> throw IllegalArgumentException("Unknown association type ${associationMetaData.type} of the link metadata $local [${linkMetaData.name}]")
                    }
                }
            }
        }
    }

    /**
     * Throws when the store has no model metadata or no metadata for this entity's type.
     */
    protected fun Entity.getEntityMetadata(): EntityMetaData {
        return SpringStoreContainer.store.modelMetaData
            ?.getEntityMetaData(this.type)
            ?: throw IllegalStateException("Entity metadata is not found in the model's metadata")
    }

    /**
     * For example, _1_n counts as required and _0_n does not, so only ends that must have a value
     * qualify.
     */
    private fun isRequired(metaData: AssociationEndMetaData): Boolean {
        return metaData.cardinality == AssociationEndCardinality._1 ||
                metaData.cardinality == AssociationEndCardinality._1_n
    }

    /**
     * Covers the cardinalities that allow at most one value, _0_1 and _1; _1 is both scalar and
     * required.
     */
    private fun isScalar(metaData: AssociationEndMetaData): Boolean {
        return metaData.cardinality == AssociationEndCardinality._0_1 ||
                metaData.cardinality == AssociationEndCardinality._1
    }
}
