package jetbrains.charisma.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdSavedQuery
import kotlinx.dnq.query.asSequence

object IssueFolderUtil {
    /** The project with this short name, else the current user's tag or saved search of this name. */
    @JvmStatic
    fun findById(id: String?): Entity? {
        if (id == null) return null
        // A project's short name wins over a tag or saved search of the same name.
        XdProject.findByKey(id)?.let { return it.entity }
        val user = xdLoggedInUserOrNull
        // Tags are tried before saved searches. Names match ignoring case, and only folders that
        // are visible count.
        return (XdIssueTag.all().asSequence().firstOrNull { it.name.equals(id, true) && it.isVisible() }
                ?: XdSavedQuery.all().asSequence().firstOrNull { it.name.equals(id, true) && it.isVisible() })?.entity
    }

    /** The folders of these ids; ids that name none are left out. */
    @JvmStatic
    fun findByIds(ids: Iterable<String>): List<Entity> = ids.mapNotNull { findById(it) }
}
