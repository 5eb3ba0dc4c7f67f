/*
 * Exposes a stored project role through the ProjectRole API. Each getter opens its own transaction
 * and wraps the linked role, project or team anew on every call, so nothing is cached. A role
 * without a team yields null.
 */
package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.api.security.Role
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassUUIDItem
import jetbrains.jetpass.dao.dnq.api.wrap
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole

/**
 * A role of a user, group, team or service in a project.
 */
open class JetPassProjectRole(xd: XdProjectRole, container: JetPassDAOContainer) : JetPassUUIDItem<XdProjectRole>(xd, container), ProjectRole {
    override val role: Role
        get() = transaction { JetPassRole(xd.role, container) }

    override val project: Project
        get() = transaction { xd.project.wrap(container.jetPassProjectDAO) }

    override val team: ProjectTeam?
        get() = transaction { xd.team?.wrap(container.jetPassProjectTeamDAO) }
}
