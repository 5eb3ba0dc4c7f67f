/*
 * Lists a user's refresh tokens as a link subresource keyed by token id; tokens can be removed
 * through the user DAO but cannot be added from here.
 */
package jetbrains.jetpass.rest.api

import javax.servlet.http.HttpServletRequest

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.auth.RefreshToken
import jetbrains.jetpass.dao.api.authority.UserDAO
import jetbrains.jetpass.rest.api.resource.DAOResource
import jetbrains.jetpass.rest.api.resource.LinkDAO
import jetbrains.jetpass.rest.dto.RefreshTokenJSON
import jetbrains.jetpass.rest.dto.UserJSON

class UserDAOEntitySubresourceLinks9(private val subresource: UserDAOResource.UserDAOEntitySubresource, path: String?) : DAOResource<User, UserJSON, UserDAO>.DAOEntitySubresource.LinkDAOSubresource<RefreshToken, RefreshTokenJSON>(path){
    override fun getLinkDAO(): LinkDAO<User, RefreshToken, RefreshTokenJSON> {
        return object : LinkDAO<User, RefreshToken, RefreshTokenJSON>() {
            override fun User.getChildren(request: HttpServletRequest): Iterable<RefreshToken> {
                return this.refreshTokens
            }

            override fun RefreshToken.getChildKey(): String {
                return this.id
            }

            /**
             * Declared as Nothing, so a request to link a token never completes normally;
             * UNSUPPORTED ends it.
             */
            override fun User.addChild(child: RefreshToken, request: HttpServletRequest): Nothing {
                return DAOResource.UNSUPPORTED()
            }

            /**
             * Removal passes the user and token objects, not their ids, to the DAO.
             */
            override fun User.removeChild(child: RefreshToken, request: HttpServletRequest) {
                subresource.resource.dao.removeRefreshToken(this, child)
            }
        }
    }
}
