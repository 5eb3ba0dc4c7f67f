package jetbrains.jetpass.hub2hub.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.hub2hub.ResolutionType
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy.CASCADE
import kotlinx.dnq.link.OnDeletePolicy.CLEAR
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.size
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdParent

/** The conflicts an import found between the imported database and the hub's data, kept until the merge. */
class XdConflictReport(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdConflictReport>("JPConflictReport", SpringStoreContainer)

    var migration: XdHubMigration by xdParent(XdHubMigration::report)

    /**
     * Deleting the report deletes its conflicts. A deleted conflict just leaves the list.
     */
    val conflicts: XdMutableQuery<XdEntityConflict> by xdLink0_N(XdEntityConflict::report, onDelete = CASCADE, onTargetDelete = CLEAR)

    /** Percent of the conflicts that have a decided resolution; 100 when there are none. */
    fun countProgress(): Int {
        val total = conflicts.size()
        if (total == 0) return 100
        /**
         * Conflicts with no resolution or with ASK count as undecided.
         */
        val resolved = conflicts.asSequence().count { it.resolution?.let { r -> r.resolutionType != ResolutionType.ASK } ?: false }
        /**
         * Integer division rounds down, so 2 decided of 3 gives 66.
         */
        return resolved * 100 / total
    }
}
