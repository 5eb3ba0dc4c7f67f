/*
 * Lists a user's sourcedProjectRoles, each keyed by its id, and refuses every change. Both
 * addChild and removeChild call UNSUPPORTED, which returns Nothing, so neither hook completes
 * normally. With no constructor arguments or fields, it needs no DAO access.
 */
package jetbrains.jetpass.rest.api

import javax.servlet.http.HttpServletRequest

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.security.access.SourcedProjectRole
import jetbrains.jetpass.rest.api.resource.DAOResource
import jetbrains.jetpass.rest.api.resource.LinkDAO
import jetbrains.jetpass.rest.dto.SourcedProjectRoleJSON

internal class UserDAOResourceUserDAOEntitySubresourceLinks4LinkDAO : LinkDAO<User, SourcedProjectRole, SourcedProjectRoleJSON>() {
    override fun User.getChildren(request: HttpServletRequest) = sourcedProjectRoles

    override fun SourcedProjectRole.getChildKey() = id

    override fun User.addChild(child: SourcedProjectRole, request: HttpServletRequest): Nothing {
        DAOResource.UNSUPPORTED()
    }

    override fun User.removeChild(child: SourcedProjectRole, request: HttpServletRequest): Nothing {
        DAOResource.UNSUPPORTED()
    }
}
