// Stand-in for the entity store library's AssociationMetaData: a link between two entity types and its ends.
package jetbrains.exodus.query.metadata

class AssociationMetaData(val type: AssociationType, val sourceEnd: AssociationEndMetaData, val targetEnd: AssociationEndMetaData?) {
    init {
        sourceEnd.associationMetaData = this
        targetEnd?.associationMetaData = this
    }

    fun getOppositeEnd(end: AssociationEndMetaData): AssociationEndMetaData =
        (if (end === sourceEnd) targetEnd else if (end === targetEnd) sourceEnd else null)
            ?: throw IllegalArgumentException("Association ${end.name} has no opposite end")
}
