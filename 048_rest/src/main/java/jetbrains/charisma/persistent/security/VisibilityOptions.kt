package jetbrains.charisma.persistent.security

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
    fun getSortedGroupsForVisibility(project: Entity, current: Entity?): Iterable<Entity> {
        val xdProject = project.toXd<XdProject>()
        val groups = XdUserGroup.all().asSequence().filter { g ->
            g.allUsersGroup || g.userRoles.asSequence().any { it.isGlobal || it.projects.contains(xdProject) }
        }.sortedWith(compareBy<XdUserGroup> { !it.allUsersGroup }.thenBy { it.name.toLowerCase() }).map { it.entity }.toList()
        return if (current != null && current !in groups) groups + current else groups
    }
}

class VisibilityOptionsProviderFactory {
    val provider: VisibilityOptionsProvider get() = VisibilityOptionsProvider()
}

fun getVisibilityOptionsProviderFactory() = VisibilityOptionsProviderFactory()
