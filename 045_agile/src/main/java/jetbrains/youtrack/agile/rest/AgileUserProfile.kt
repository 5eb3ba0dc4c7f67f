/*
 * Exposes a user's stored agile profile as a REST entity. Read-only delegates wrap the stored
 * last-visited board, visited sprints and owner, while six display settings are backed by fields
 * of the stored entity. The wrapped profile defaults to null, so a profile must be passed in or
 * set before any delegate that dereferences it with !! is read. updateFrom records incoming
 * visited sprints first, then applies incoming display settings to this object, then copies them
 * onto the stored entity.
 */
package jetbrains.youtrack.agile.rest

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.charisma.persistence.user.User
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.settings.Agile
import jetbrains.youtrack.agile.sprint.Sprint
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.findSecured
import jetbrains.youtrack.gaprest.util.SingletonEntity

import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asSequence

open class AgileUserProfile(profile: jetbrains.youtrack.agile.profile.AgileUserProfile? = null) : SingletonEntity() {
    /**
     * Hidden from JSON output; every delegate below reads through it and throws if it is still
     * null.
     */
    @get:JsonIgnore
    var profile: jetbrains.youtrack.agile.profile.AgileUserProfile? = profile

    open val lastVisitedAgile: Agile? by readOnlyDelegate {
        this.profile!!.lastVisitedAgile?.let { XodusDatabase.wrap(Agile::class.java, it.entity) }
    }

    /**
     * Sprints are wrapped lazily through a sequence, so each one is wrapped only when the result
     * is iterated.
     */
    open val visitedSprints: Iterable<Sprint> by readOnlyDelegate(VisitedSprintsResource) {
        this.profile!!.visitedSprints.asSequence().map { XodusDatabase.wrap(Sprint::class.java, it.entity) }.asIterable()
    }

    open val owner: User by readOnlyDelegate {
        this.profile!!.owner.let {
            XodusDatabase.wrap(User::class.java, it.entity)
        }
    }

    // Falls back to the first agile board the user may read
    open val defaultAgile: Agile?
        get() {
            val lastVisited = lastVisitedAgile
            return if (lastVisited != null && lastVisited.canAccess()) {
                lastVisitedAgile
            } else {
                // Reached when there is no remembered board or canAccess rejects it: the first
                // board in XdAgile.all() order that passes the READ check is wrapped, and the
                // result is null if no board passes.
                XdAgile.all().asIterable().find { it.isAccessible(Operation.READ) }?.let { XodusDatabase.wrap(Agile::class.java, it.entity) }
            }
        }

    /**
     * Each setting's delegate is built from the matching field of the stored entity; updateFrom
     * writes the values back explicitly further down.
     */
    var cardDetailLevel: Int by delegate<Int> { this.profile!!.xdEntity.detailLevel }
    var tvMode: Boolean by delegate<Boolean> { this.profile!!.xdEntity.isTVMode }
    var extendedColorCoding: Boolean by delegate<Boolean> { this.profile!!.xdEntity.extendedColorCoding }
    var showTagsOnCards: Boolean by delegate<Boolean> { this.profile!!.xdEntity.showTagsOnCards }
    var showCommentCount: Boolean by delegate<Boolean> { this.profile!!.xdEntity.showCommentCount }
    var additionalFieldsToShow: Int by delegate<Int> { this.profile!!.xdEntity.additionalFieldsToShow }

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        // Runs only when the incoming entity carries visitedSprints; each sprint is looked up with
        // security checks and added to the stored profile in incoming order.
        if (that.provides(AgileUserProfile::visitedSprints)) {
            (that as AgileUserProfile).visitedSprints.forEach { visitedSprint ->
                try {
                    val sprint = visitedSprint.findSecured()
                    profile?.addLastVisitedSprint(sprint.xdEntity)
                } catch (ex: IllegalArgumentException) {
                    // A failed lookup surfaces as IllegalArgumentException and is rethrown with
                    // the missing sprint's id in the message.
                    throw IllegalArgumentException("Cannot update last visited sprint, no sprint with entity id ${visitedSprint.id} was found!")
                }
            }
        }
        // Settings are applied to this object first, so the block below copies the values that
        // result from the update.
        apply(that, AgileUserProfile::cardDetailLevel)
        apply(that, AgileUserProfile::tvMode)
        apply(that, AgileUserProfile::extendedColorCoding)
        apply(that, AgileUserProfile::showTagsOnCards)
        apply(that, AgileUserProfile::showCommentCount)
        apply(that, AgileUserProfile::additionalFieldsToShow)
        // the display settings are kept in the stored profile
        profile?.xdEntity?.let {
            it.detailLevel = cardDetailLevel
            it.isTVMode = tvMode
            it.extendedColorCoding = extendedColorCoding
            it.showTagsOnCards = showTagsOnCards
            it.showCommentCount = showCommentCount
            it.additionalFieldsToShow = additionalFieldsToShow
        }
    }
}
