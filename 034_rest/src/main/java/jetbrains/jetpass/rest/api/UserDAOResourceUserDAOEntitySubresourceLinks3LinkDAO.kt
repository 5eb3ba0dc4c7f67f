/*
 * Lists a user's transitiveProjectRoles, keyed by role id, and rejects both linking and unlinking.
 * It declares no fields and takes no arguments.
 */
package jetbrains.jetpass.rest.api

import javax.servlet.http.HttpServletRequest

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.rest.api.resource.DAOResource
import jetbrains.jetpass.rest.api.resource.LinkDAO
import jetbrains.jetpass.rest.dto.ProjectRoleJSON

internal class UserDAOResourceUserDAOEntitySubresourceLinks3LinkDAO : LinkDAO<User, ProjectRole, ProjectRoleJSON>() {
    override fun User.getChildren(request: HttpServletRequest) = transitiveProjectRoles

    override fun ProjectRole.getChildKey() = id

    /**
     * Both change hooks call UNSUPPORTED, which returns Nothing, so neither hook completes
     * normally.
     */
    override fun User.addChild(child: ProjectRole, request: HttpServletRequest): Nothing {
        DAOResource.UNSUPPORTED()
    }

    override fun User.removeChild(child: ProjectRole, request: HttpServletRequest): Nothing {
        DAOResource.UNSUPPORTED()
    }
}
