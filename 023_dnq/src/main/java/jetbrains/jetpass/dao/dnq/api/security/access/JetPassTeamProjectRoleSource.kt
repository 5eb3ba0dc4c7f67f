package jetbrains.jetpass.dao.dnq.api.security.access

import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.api.security.access.TeamProjectRoleSource
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.wrapIfCanReadOrNull
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam

/**
 * A role held through a project team; the team is null when the principal cannot read it.
 */
class JetPassTeamProjectRoleSource(val xd: XdProjectTeam, val container: JetPassDAOContainer) : TeamProjectRoleSource {
    /**
     * Checked on every read, in a session of its own when the caller has none, so the result
     * follows the principal's current access.
     */
    override val team: ProjectTeam?
        get() = legacyTransactional { xd.wrapIfCanReadOrNull(container.jetPassProjectTeamDAO) }
}
