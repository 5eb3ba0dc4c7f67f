/*
 * Marks a user group as a source of project roles; AccessUtil creates one per group reached,
 * keeping the entity and container for later lookup.
 */
package jetbrains.jetpass.dao.dnq.api.security.access

import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.security.access.GroupProjectRoleSource
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.wrapIfCanReadOrNull
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup

class JetPassGroupProjectRoleSource(
        val xd: XdBaseUserGroup,
        val container: JetPassDAOContainer
) : GroupProjectRoleSource {
    /**
     * Rewrapped inside a transaction on every read; may be null.
     */
    override val group: UserGroup?
        get() = legacyTransactional {
            xd.wrapIfCanReadOrNull(container.jetPassUserGroupDAO)
        }
}
