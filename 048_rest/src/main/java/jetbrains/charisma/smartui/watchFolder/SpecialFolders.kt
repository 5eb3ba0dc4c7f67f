package jetbrains.charisma.smartui.watchFolder

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssueFolder
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.toXd
import webr.framework.url.UrlUtil

/**
 * A null or blank query is left out of the full search, so folders alone give "#{A} #{B}".
 * getProjects keeps each project once.
 */
object SpecialFolders {
    /** The folder's id as searches and pages name it: its type and its name. */
    @JvmStatic
    fun getFqFolderId(folder: Entity): String {
        val xd = folder.toXd<XdIssueFolder>()
        // The entity type is lower-cased and joined to the name: a folder of type "Foo" named
        // "bar" gives "foo:bar".
        return folder.type.toLowerCase() + ":" + xd.folderName
    }

    /** The search of the query in the folders (in all of them when none is given). */
    @JvmStatic
    fun getFullQuery(folders: Iterable<Entity>, query: String?): String =
            (folders.map { "#{" + it.toXd<XdIssueFolder>().folderName + "}" } + listOfNotNull(query?.takeIf { it.isNotBlank() })).joinToString(" ")

    /** The address of the issue list of that search. */
    @JvmStatic
    fun getUrl(folders: Iterable<Entity>, query: String?): String =
            UrlUtil.getRestPathUri("issue").addQueryParameters("filter", getFullQuery(folders, query)).toString()

    /** The projects among the folders. */
    @JvmStatic
    fun getProjects(folders: Iterable<Entity>): List<XdProject> =
            folders.filter { it.type == XdProject.entityType }.map { it.toXd<XdProject>() }.distinct()
}
