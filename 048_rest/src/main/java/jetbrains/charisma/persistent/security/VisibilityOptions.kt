package jetbrains.charisma.persistent.security

import jetbrains.charisma.smartui.persistent.Context
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.toXd

/** Which groups an issue or comment of a project can be made visible to. */
class VisibilityOptionsProvider {
    /**
     * The groups that hold a role in the project (or everywhere), the all-users group first, then by
     * name; [current] is added when it is not among them.
     */
    fun getSortedGroupsForVisibility(project: Entity, current: Entity?): Iterable<Entity> =
            getSortedGroupsForVisibility(Context().apply { selectedProjects = listOf(project) }, current)

    /** As for one project, with the groups that hold a role in any of the context's selected projects. */
    fun getSortedGroupsForVisibility(context: Context, current: Entity?): Iterable<Entity> {
        val projects = context.selectedProjects.map { it.toXd<XdProject>() }
        // A group qualifies by a global role or by a role in any selected project; the all-users
        // group always qualifies. False sorts before true, so the all-users group leads, and names
        // compare ignoring case.
        val groups = XdUserGroup.all().asSequence().filter { g ->
            g.allUsersGroup || g.userRoles.asSequence().any { r -> r.isGlobal || projects.any { r.projects.contains(it) } }
        }.sortedWith(compareBy<XdUserGroup> { !it.allUsersGroup }.thenBy { it.name.toLowerCase() }).map { it.entity }.toList()
        // current is appended after the sorted groups and is never sorted in with them.
        return if (current != null && current !in groups) groups + current else groups
    }
}

class VisibilityOptionsProviderFactory {
    /**
     * A new provider at every read; it keeps no state.
     */
    val provider: VisibilityOptionsProvider get() = VisibilityOptionsProvider()
}

fun getVisibilityOptionsProviderFactory() = VisibilityOptionsProviderFactory()
