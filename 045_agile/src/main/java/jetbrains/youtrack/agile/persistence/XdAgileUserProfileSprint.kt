/*
 * Records that a user's agile profile has visited a sprint. Each record is a child of an
 * XdAgileUserProfile and links one sprint and that sprint's board. Create records through the
 * companion new(sprint), which sets sprint and agile before it runs the caller's init.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdParent
import kotlin.reflect.KProperty1

open class XdAgileUserProfileSprint(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAgileUserProfileSprint>("AgileUserProfileSprint", LegacyStoreContainer) {
        /**
         * The composite index makes profile plus sprint unique, so the store rejects a second
         * record for the same pair.
         */
        override val compositeIndices: List<List<KProperty1<XdAgileUserProfileSprint, *>>>
            get() = listOf(listOf(XdAgileUserProfileSprint::profile, XdAgileUserProfileSprint::sprint))

        fun new(sprint: XdSprint,
                init: XdAgileUserProfileSprint.() -> Unit = {}): XdAgileUserProfileSprint {

            return XdAgileUserProfileSprint.new {
                this.sprint = sprint
                // The board is copied from the sprint before init runs, so init can still override
                // it.
                agile = sprint.agile
                init()
            }
        }
    }

    var profile: XdAgileUserProfile by xdParent(XdAgileUserProfile::visitedSprints)
    /**
     * With CASCADE, deleting the board or the sprint also deletes this record.
     */
    var agile by xdLink1(XdAgile, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CASCADE)
    var sprint by xdLink1(XdSprint, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CASCADE)
}
