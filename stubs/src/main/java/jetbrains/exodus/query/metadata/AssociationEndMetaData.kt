// Stand-in for the entity store library's AssociationEndMetaData: one end of a link and what happens to it on delete.
// "cascadeDelete"/"clearOnDelete" act on the targets when the owner is deleted; the "target" pair acts on
// the owner when a target is deleted; with neither, the delete fails while the link is set.
package jetbrains.exodus.query.metadata

class AssociationEndMetaData(
    val name: String,
    val oppositeEntityType: String,
    val cardinality: AssociationEndCardinality,
    val cascadeDelete: Boolean,
    val clearOnDelete: Boolean,
    val targetCascadeDelete: Boolean,
    val targetClearOnDelete: Boolean,
    /** The message of a failed delete of a target, when the link names one. */
    val targetDeleteFailMessage: ((owner: jetbrains.exodus.entitystore.Entity, target: jetbrains.exodus.entitystore.Entity) -> String)? = null
) {
    lateinit var associationMetaData: AssociationMetaData
    lateinit var ownerEntityType: String
    /** Set for the parent's end of a parent-child link. */
    var isParentEnd = false
    override fun toString() = "$ownerEntityType.$name"
}
