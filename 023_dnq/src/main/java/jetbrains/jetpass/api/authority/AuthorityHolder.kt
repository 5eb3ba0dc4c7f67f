package jetbrains.jetpass.api.authority

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.api.security.access.SourcedProjectRole

/**
 * Anything that can be given roles in projects: a user, a group, a team or a service.
 */
interface AuthorityHolder : IdItem {
    /**
     * Non-null here, while NamedItem's name may be null.
     */
    val name: String
    val projectRoles: Iterable<ProjectRole>
    val transitiveProjectRoles: Iterable<ProjectRole>
    /**
     * Each role comes with its sources: own, through a group, or through a team.
     */
    val sourcedProjectRoles: Iterable<SourcedProjectRole>
}
