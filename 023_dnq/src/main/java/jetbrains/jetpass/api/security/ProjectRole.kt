package jetbrains.jetpass.api.security

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.authority.ProjectTeam

/**
 * A role given in a project; team is set when the role was given to the project's team.
 */
interface ProjectRole : IdItem {
    val role: Role
    val project: Project
    /**
     * Null when the role was not given to the project's team.
     */
    val team: ProjectTeam?
}
