/*
 * Exposes a user's favorite projects as a linked sub-collection. The LinkDAO lists them from
 * favoriteProjects and keys each project by its id. It hands adds and removes to the user DAO held
 * by the enclosing subresource, passing both the User and the Project entity.
 */
package jetbrains.jetpass.rest.api

import javax.servlet.http.HttpServletRequest

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.dao.api.authority.UserDAO
import jetbrains.jetpass.rest.api.resource.DAOResource
import jetbrains.jetpass.rest.api.resource.LinkDAO
import jetbrains.jetpass.rest.dto.ProjectJSON
import jetbrains.jetpass.rest.dto.UserJSON

internal class UserDAOResourceUserDAOEntitySubresourceLinks13(private val subresource: UserDAOResource.UserDAOEntitySubresource, superCallParam: String) : DAOResource<User, UserJSON, UserDAO>.DAOEntitySubresource.LinkDAOSubresource<Project, ProjectJSON>(superCallParam) {
    override val linkDAO: LinkDAO<User, Project, ProjectJSON> = object : LinkDAO<User, Project, ProjectJSON>() {
        override fun User.getChildren(request: HttpServletRequest) = favoriteProjects

        override fun Project.getChildKey() = id

        // Inside these extension hooks, this is the parent User, so the DAO gets the owner and the
        // child together.
        override fun User.addChild(child: Project, request: HttpServletRequest): Project = subresource.resource.dao.addFavoriteProject(this, child)

        override fun User.removeChild(child: Project, request: HttpServletRequest) = subresource.resource.dao.removeFavoriteProject(this, child)
    }
}
