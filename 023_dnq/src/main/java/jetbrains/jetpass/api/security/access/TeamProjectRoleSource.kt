package jetbrains.jetpass.api.security.access

import jetbrains.jetpass.api.authority.ProjectTeam

/**
 * The role came through a project team; team is null when the caller may not read it.
 */
interface TeamProjectRoleSource : ProjectRoleSource {
    /**
     * A null team hides only the team; the source still counts.
     */
    val team: ProjectTeam?
}
