/*
 * Binds a user's sourced project roles to the entity subresource as a linked sub-collection. Its
 * LinkDAO is a separate class with no constructor arguments. That class lists sourcedProjectRoles
 * and refuses adds and removes, so this collection cannot be changed here.
 */
package jetbrains.jetpass.rest.api

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.security.access.SourcedProjectRole
import jetbrains.jetpass.dao.api.authority.UserDAO
import jetbrains.jetpass.rest.api.resource.DAOResource
import jetbrains.jetpass.rest.dto.SourcedProjectRoleJSON
import jetbrains.jetpass.rest.dto.UserJSON

internal class UserDAOResourceUserDAOEntitySubresourceLinks4(private val subresource: UserDAOResource.UserDAOEntitySubresource, superCallParam: String) : DAOResource<User, UserJSON, UserDAO>.DAOEntitySubresource.LinkDAOSubresource<SourcedProjectRole, SourcedProjectRoleJSON>(superCallParam) {
    override val linkDAO = UserDAOResourceUserDAOEntitySubresourceLinks4LinkDAO()
}
