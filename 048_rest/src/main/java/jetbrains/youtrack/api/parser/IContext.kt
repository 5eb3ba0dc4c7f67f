package jetbrains.youtrack.api.parser

import jetbrains.exodus.entitystore.Entity

/** What a search or a command is read in: the selected issues and projects, and the folders being expanded. */
interface IContext {
    /** What the text is read for (the kinds come with the commands and searches that tell them apart). */
    enum class Activity

    val selectedProjects: Iterable<Entity>

    fun allSelectedProjects(predicate: (Entity) -> Boolean): Boolean

    fun allSelectedIssues(predicate: (Entity) -> Boolean): Boolean

    /** Whether the folder's issues are being found already (so a folder that refers to itself stops). */
    fun isEncloseByIssueFolder(folder: Entity): Boolean

    /**
     * Push a folder before reading its search and pop the same folder after, so
     * isEncloseByIssueFolder sees the folders still open.
     */
    fun pushEnclosingIssueFolder(folder: Entity)

    fun popEnclosingIssueFolder(folder: Entity)
}
