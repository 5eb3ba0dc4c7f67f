/*
 * Exposes an authority holder's project roles, read from its persistent entity, as sequences of
 * DAO-level roles, each built inside a transaction. Subclasses supply projectRoleSources.
 * sourcedProjectRoles wraps every transitive role together with that whole source map.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.api.security.access.ProjectRoleSource
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassUUIDItem
import jetbrains.jetpass.dao.dnq.api.security.access.JetPassSourcedProjectRole
import jetbrains.jetpass.dao.dnq.api.toSequence
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthorityHolder
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole

@Suppress("LeakingThis")
abstract class JetPassAuthorityHolder<XD : XdAuthorityHolder>(xd: XD, container: JetPassDAOContainer) : JetPassUUIDItem<XD>(xd, container), AuthorityHolder {
    /**
     * Copied once at construction, so a later rename of the entity is not reflected by this
     * property.
     */
    override val name: String = xd.name

    /**
     * Returns all project roles directly assigned to this authority holder.
     */
    override val projectRoles: Sequence<ProjectRole>
        get() {
            return transaction {
                xd.roles.toSequence(container.jetPassProjectRoleDAO)
            }
        }

    override val transitiveProjectRoles: Sequence<ProjectRole>
        get() {
            return transaction {
                xd.transitiveProjectRoles.toSequence(container.jetPassProjectRoleDAO)
            }
        }

    override val sourcedProjectRoles: Sequence<JetPassSourcedProjectRole>
        get() {
            return transaction {
                // Read once per call, before mapping, so the abstract map is built a single time
                // and shared by every wrapped role in the returned sequence.
                val sources = projectRoleSources
                xd.transitiveProjectRoles.toSequence(container.jetPassProjectRoleDAO.queryExecutor) { xdProjectRole ->
                    JetPassSourcedProjectRole(xdProjectRole, sources, container)
                }
            }
        }

    abstract val projectRoleSources: Map<XdProjectRole, List<ProjectRoleSource>>
}
