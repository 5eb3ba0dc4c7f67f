/*
 * Binds a user's transitive project roles to the entity subresource as a read-only linked
 * sub-collection. Its LinkDAO comes from a separate class that needs neither the subresource nor
 * its DAO.
 */
package jetbrains.jetpass.rest.api

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.dao.api.authority.UserDAO
import jetbrains.jetpass.rest.api.resource.DAOResource
import jetbrains.jetpass.rest.dto.ProjectRoleJSON
import jetbrains.jetpass.rest.dto.UserJSON

internal class UserDAOResourceUserDAOEntitySubresourceLinks3(private val subresource: UserDAOResource.UserDAOEntitySubresource, superCallParam: String) : DAOResource<User, UserJSON, UserDAO>.DAOEntitySubresource.LinkDAOSubresource<ProjectRole, ProjectRoleJSON>(superCallParam) {
    override val linkDAO = UserDAOResourceUserDAOEntitySubresourceLinks3LinkDAO()
}
