package jetbrains.jetpass.dao.dnq.api.security.access

import jetbrains.jetpass.api.security.access.ProjectRoleSource
import jetbrains.jetpass.api.security.access.SourcedProjectRole
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.security.JetPassProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole

/**
 * A role in a project together with the ways the holder has it: itself, through groups, through
 * teams.
 */
class JetPassSourcedProjectRole(
    xd: XdProjectRole,
    allSources: Map<XdProjectRole, List<ProjectRoleSource>>,
    container: JetPassDAOContainer
) : JetPassProjectRole(xd, container), SourcedProjectRole {
    /**
     * A role with no entry in the map has no sources. The list is looked up once, when the role is
     * made.
     */
    override val sources: Iterable<ProjectRoleSource> = allSources[xd].orEmpty()
}
