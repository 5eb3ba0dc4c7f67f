/*
 * Exposes a user's approved scopes as a linked sub-collection that can be listed and have entries
 * removed, but not added. Children come from the User's approvedScopes and are keyed by id.
 * Removal goes to the user DAO through the enclosing subresource.
 */
package jetbrains.jetpass.rest.api

import javax.servlet.http.HttpServletRequest

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.auth.ApprovedScope
import jetbrains.jetpass.dao.api.authority.UserDAO
import jetbrains.jetpass.rest.api.resource.DAOResource
import jetbrains.jetpass.rest.api.resource.LinkDAO
import jetbrains.jetpass.rest.dto.ApprovedScopeJSON
import jetbrains.jetpass.rest.dto.UserJSON

internal class UserDAOResourceUserDAOEntitySubresourceLinks12(private val subresource: UserDAOResource.UserDAOEntitySubresource, superCallParam: String) : DAOResource<User, UserJSON, UserDAO>.DAOEntitySubresource.LinkDAOSubresource<ApprovedScope, ApprovedScopeJSON>(superCallParam) {

    override val linkDAO: LinkDAO<User, ApprovedScope, ApprovedScopeJSON> = object : LinkDAO<User, ApprovedScope, ApprovedScopeJSON>() {
        override fun User.getChildren(request: HttpServletRequest) = approvedScopes

        override fun ApprovedScope.getChildKey() = id

        // Adding is refused here. UNSUPPORTED returns Nothing, so this hook never completes
        // normally and no scope is linked.
        override fun User.addChild(child: ApprovedScope, request: HttpServletRequest): Nothing {
            DAOResource.UNSUPPORTED()
        }

        override fun User.removeChild(child: ApprovedScope, request: HttpServletRequest) = subresource.resource.dao.removeApprovedScope(this, child)
    }
}
