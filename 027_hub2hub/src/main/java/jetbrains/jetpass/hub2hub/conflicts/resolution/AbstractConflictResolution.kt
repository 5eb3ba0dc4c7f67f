package jetbrains.jetpass.hub2hub.conflicts.resolution

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.hub2hub.Property
import jetbrains.jetpass.hub2hub.ResolutionType
import jetbrains.jetpass.hub2hub.conflicts.ResolutionProvider
import kotlinx.dnq.XdEntity
import mu.KLogging

/** How an imported entity is taken into the hub: [resolve] gives the local entity it becomes. */
abstract class AbstractConflictResolution(
    val type: ResolutionType,
    val isDefault: Boolean,
    propertyOverrides: Iterable<Property>? = null
) {
    /** Values that replace the imported entity's own. */
    val propertyOverrides: List<Property> = propertyOverrides?.toList() ?: emptyList()

    abstract fun resolve(resolutionProvider: ResolutionProvider, remoteEntity: Entity): XdEntity

    /**
     * For example, a default merge with one override reads "MERGE (default) [Property(name=name,
     * value=x)]".
     */
    override fun toString() = "$type${if (isDefault) " (default)" else ""}${if (propertyOverrides.isEmpty()) "" else " $propertyOverrides"}"

    companion object : KLogging()
}
