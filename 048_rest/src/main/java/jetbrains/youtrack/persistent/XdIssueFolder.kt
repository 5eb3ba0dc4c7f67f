package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.TrackerStore
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.queryOf

/** Something that holds issues and can scope a search: a project, a tag or a saved search. */
abstract class XdIssueFolder(entity: Entity) : XdEntity(entity) {
    /**
     * In this code, XdProject and the watch folders (tags and saved searches) extend it, and a
     * user's filterFolder may point at any of them.
     */
    companion object : XdNaturalEntityType<XdIssueFolder>(TrackerStore)

    /** The name a search writes for this folder. */
    abstract val folderName: String

    /** The issues of the folder, before permissions. */
    abstract fun getIssues(): Sequence<XdIssue>

    /** The projects the folder's issues are in: the project itself, or every project. */
    val queryProjects: XdQuery<XdProject>
        get() = if (this is XdProject) XdProject.queryOf(this) else XdProject.all()
}
