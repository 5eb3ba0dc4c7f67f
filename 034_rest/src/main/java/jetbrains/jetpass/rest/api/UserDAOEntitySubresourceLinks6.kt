/*
 * Exposes the groups a user belongs to, including inherited ones, as a link subresource whose
 * operations live in UserDAOEntitySubresourceLinks6LinkDAO.
 */
package jetbrains.jetpass.rest.api

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.dao.api.authority.UserDAO
import jetbrains.jetpass.rest.api.resource.DAOResource
import jetbrains.jetpass.rest.dto.UserGroupJSON
import jetbrains.jetpass.rest.dto.UserJSON

class UserDAOEntitySubresourceLinks6(private val subresource: UserDAOResource.UserDAOEntitySubresource, path: String?) : DAOResource<User, UserJSON, UserDAO>.DAOEntitySubresource.LinkDAOSubresource<UserGroup, UserGroupJSON>(path) {

    /**
     * A new instance is built on each call; Kotlin allows the narrower return type in an override.
     */
    override fun getLinkDAO(): UserDAOEntitySubresourceLinks6LinkDAO {
        return UserDAOEntitySubresourceLinks6LinkDAO()
    }
}
