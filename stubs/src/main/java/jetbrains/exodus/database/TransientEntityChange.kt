// Stand-in for the entity store library's TransientEntityChange: one entity changed by a flush, with the
// names of its changed properties and links and a snapshot of the entity as it was before.
package jetbrains.exodus.database

class TransientEntityChange(
    val changeType: EntityChangeType,
    val transientEntity: TransientEntity,
    val snapshotEntity: TransientEntity,
    val changedProperties: Set<String>?,
    val changedLinks: Set<String>?
) {
    override fun toString() = "$changeType $transientEntity"
}
