/*
 * Stores one user's agile board preferences as a Xodus-DNQ entity linked to an XdUser. The
 * companion's new() sets the owner before the caller's init block runs, and constructor() sets the
 * card detail level to medium and leaves the swimlane suggestion visible. Visited sprints are
 * child records that are searched per board to recall the last sprint viewed.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredIntProp

open class XdAgileUserProfile(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAgileUserProfile>("AgileUserProfile", LegacyStoreContainer) {
        /**
         * Card size codes kept in detailLevel, ranging from 0 for small to 3 for extra large.
         */
        const val CARD_SIZE_S = 0
        const val CARD_SIZE_M = 1
        const val CARD_SIZE_L = 2
        const val CARD_SIZE_XL = 3

        // Creates a profile bound to the given user, then applies the extra initialization
        fun new(user: XdUser, init: XdAgileUserProfile.() -> Unit = {}): XdAgileUserProfile =
            super.new {
                owner = user
                init()
            }
    }

    override fun constructor() {
        super.constructor()
        detailLevel = CARD_SIZE_M
        hideCreateSwimlaneSuggest = false
    }

    /**
     * Deleting the owning user cascades and deletes this profile too.
     */
    var owner by xdLink1(XdUser::agileProfile, onTargetDelete = OnDeletePolicy.CASCADE)
    val visitedSprints by xdChildren0_N(XdAgileUserProfileSprint::profile)
    /**
     * Deleting a referenced board or column only clears the link here.
     */
    var lastVisitedAgile by xdLink0_1(XdAgile, onTargetDelete = OnDeletePolicy.CLEAR)
    val collapsedColumns by xdLink0_N(XdAgileColumn, onTargetDelete = OnDeletePolicy.CLEAR)
    val favoriteAgiles by xdLink0_N(XdAgile, onTargetDelete = OnDeletePolicy.CLEAR)

    var detailLevel by xdRequiredIntProp()
    var isTVMode by xdBooleanProp()
    var hideCreateSwimlaneSuggest by xdBooleanProp()
    var hideInvisibleIssuesWarning by xdBooleanProp()
    var extendedColorCoding by xdBooleanProp()
    var showTagsOnCards by xdBooleanProp()
    var showCommentCount by xdBooleanProp()
    var additionalFieldsToShow by xdIntProp()

    /**
     * Takes the first visited-sprint record for this board, or null when the board has no record.
     */
    fun getLastVisitedSprint(agile: XdAgile): XdSprint? =
        visitedSprints.filter { it.agile eq agile }.firstOrNull()?.sprint
}
