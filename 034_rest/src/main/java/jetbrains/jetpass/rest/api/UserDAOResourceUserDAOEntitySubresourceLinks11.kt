/*
 * Exposes a user's application passwords as a linked sub-collection. The LinkDAO reads them from
 * the User, keys each by its id, and sends additions and removals to the user DAO reached through
 * the enclosing subresource. The constructor's subresource is the only route this class has to
 * that DAO.
 */
package jetbrains.jetpass.rest.api

import javax.servlet.http.HttpServletRequest

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.totp.ApplicationPassword
import jetbrains.jetpass.dao.api.authority.UserDAO
import jetbrains.jetpass.rest.api.resource.DAOResource
import jetbrains.jetpass.rest.api.resource.LinkDAO
import jetbrains.jetpass.rest.dto.ApplicationPasswordJSON
import jetbrains.jetpass.rest.dto.UserJSON

internal class UserDAOResourceUserDAOEntitySubresourceLinks11(private val subresource: UserDAOResource.UserDAOEntitySubresource, superCallParam: String) : DAOResource<User, UserJSON, UserDAO>.DAOEntitySubresource.LinkDAOSubresource<ApplicationPassword, ApplicationPasswordJSON>(superCallParam) {
    /**
     * Overrides the base class's name for this collection, set to the same User property that
     * getChildren reads.
     */
    override val itemsPropertyName: String = "applicationPasswords"

    override val linkDAO: LinkDAO<User, ApplicationPassword, ApplicationPasswordJSON> = object : LinkDAO<User, ApplicationPassword, ApplicationPasswordJSON>() {
        override fun User.getChildren(request: HttpServletRequest) = applicationPasswords

        override fun ApplicationPassword.getChildKey() = id

        // Returns what the DAO's addApplicationPassword returns, not the child argument itself.
        override fun User.addChild(child: ApplicationPassword, request: HttpServletRequest): ApplicationPassword = subresource.resource.dao.addApplicationPassword(this, child)

        override fun User.removeChild(child: ApplicationPassword, request: HttpServletRequest) = subresource.resource.dao.removeApplicationPassword(this, child)
    }
}
