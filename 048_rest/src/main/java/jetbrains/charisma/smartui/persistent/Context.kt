package jetbrains.charisma.smartui.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IContext

/** What a search or a command works in: the issues and projects it applies to. */
class Context : IContext {
    /** The issues a command applies to. */
    var selectedIssues: Iterable<Entity> = emptyList()

    /** The projects a command is parsed for when it has no issues. */
    override var selectedProjects: Iterable<Entity> = emptyList()

    /**
     * Folders are pushed and popped in pairs; a folder still in this list counts as enclosing.
     */
    private val enclosingFolders = ArrayList<Entity>()

    /**
     * With no selected projects, this is true for any predicate.
     */
    override fun allSelectedProjects(predicate: (Entity) -> Boolean): Boolean = selectedProjects.all(predicate)

    override fun allSelectedIssues(predicate: (Entity) -> Boolean): Boolean = selectedIssues.all(predicate)

    override fun isEncloseByIssueFolder(folder: Entity): Boolean = folder in enclosingFolders

    override fun pushEnclosingIssueFolder(folder: Entity) {
        enclosingFolders.add(folder)
    }

    override fun popEnclosingIssueFolder(folder: Entity) {
        // Only the first equal entry is removed, so a folder pushed twice stays enclosing until it
        // is popped twice.
        enclosingFolders.remove(folder)
    }
}
