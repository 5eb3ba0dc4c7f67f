package jetbrains.charisma.persistent

import jetbrains.youtrack.persistent.XdIssueFolder
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdSavedQuery
import kotlinx.dnq.query.asSequence

object IssueFolderUtil {
    /** The project with this short name, else the current user's tag or saved search of this name. */
    @JvmStatic
    fun findById(id: String): XdIssueFolder? {
        XdProject.findByKey(id)?.let { return it }
        val user = xdLoggedInUserOrNull
        return XdIssueTag.all().asSequence().firstOrNull { it.name.equals(id, true) && it.isVisible() }
                ?: XdSavedQuery.all().asSequence().firstOrNull { it.name.equals(id, true) && it.owner == user }
    }
}
