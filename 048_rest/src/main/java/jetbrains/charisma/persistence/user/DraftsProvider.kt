package jetbrains.charisma.persistence.user

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd

/**
 * The issues a user is writing. The tracker keeps no drafts: an issue is reported as it is made, so the user has
 * none, and a new one is a new issue of the project reported by the user.
 */
class DraftsProvider(user: Entity) {
    /**
     * Wrapped once, when the provider is made, so every getter works on the same user.
     */
    private val user: XdUser = user.toXd()

    /** The user's drafts, the latest first. */
    val orderedDrafts: List<Entity> get() = emptyList()

    /** The project of the issue the user reported last; null when the user reported none. */
    val lastCreatedIssueProject: Entity?
        get() = XdIssue.query(XdIssue::reporter eq user).asSequence().maxByOrNull { it.created }?.project?.entity

    /** The project the user's issue lists are set to; null when they are set to another folder or none. */
    val userFolderProject: Entity? get() = (user.filterFolder as? XdProject)?.entity

    /**
     * Stores a new issue of the project at once, with nothing set beyond what XdIssue.new sets.
     * Each call makes another issue, even if the last one is unused.
     */
    fun getNewDraft(project: Entity): Entity = XdIssue.new(user, project.toXd()) {}.entity
}
