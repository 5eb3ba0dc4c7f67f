/*
 * Exposes a user's projectRoles as a linked, editable sub-collection, keyed by role id. Adds and
 * removes go to the user DAO through the enclosing subresource.
 */
package jetbrains.jetpass.rest.api

import javax.servlet.http.HttpServletRequest

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.dao.api.authority.UserDAO
import jetbrains.jetpass.rest.api.resource.DAOResource
import jetbrains.jetpass.rest.api.resource.LinkDAO
import jetbrains.jetpass.rest.dto.ProjectRoleJSON
import jetbrains.jetpass.rest.dto.UserJSON

internal class UserDAOResourceUserDAOEntitySubresourceLinks2(private val subresource: UserDAOResource.UserDAOEntitySubresource, superCallParam: String) : DAOResource<User, UserJSON, UserDAO>.DAOEntitySubresource.LinkDAOSubresource<ProjectRole, ProjectRoleJSON>(superCallParam) {
    override val linkDAO: LinkDAO<User, ProjectRole, ProjectRoleJSON> = object : LinkDAO<User, ProjectRole, ProjectRoleJSON>() {
        override fun User.getChildren(request: HttpServletRequest) = projectRoles

        override fun ProjectRole.getChildKey() = id

        // Unlike the other link DAOs here, this one calls the DAO with the user's id rather than
        // the User itself. addRole still gets the whole role, while removeRole below gets only the
        // two ids.
        override fun User.addChild(child: ProjectRole, request: HttpServletRequest): ProjectRole = subresource.resource.dao.addRole(this.id, child)

        override fun User.removeChild(child: ProjectRole, request: HttpServletRequest) = subresource.resource.dao.removeRole(this.id, child.id)
    }
}
