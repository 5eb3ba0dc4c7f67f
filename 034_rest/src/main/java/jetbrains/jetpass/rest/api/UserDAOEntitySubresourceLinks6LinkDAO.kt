/*
 * Supplies the link operations for a user's transitive groups: children are read from
 * transitiveGroups and keyed by group id, while adding or removing a link is rejected.
 */
package jetbrains.jetpass.rest.api

import javax.servlet.http.HttpServletRequest

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.rest.api.resource.DAOResource
import jetbrains.jetpass.rest.api.resource.LinkDAO
import jetbrains.jetpass.rest.dto.UserGroupJSON

class UserDAOEntitySubresourceLinks6LinkDAO : LinkDAO<User, UserGroup, UserGroupJSON>() {

    override fun User.getChildren(request: HttpServletRequest): Iterable<UserGroup> {
        return this.transitiveGroups
    }

    override fun UserGroup.getChildKey(): String {
        return this.id
    }

    /**
     * Because both mutations return Nothing, neither can complete normally; UNSUPPORTED must end
     * the call.
     */
    override fun User.removeChild(child: UserGroup, request: HttpServletRequest): Nothing {
        return DAOResource.UNSUPPORTED()
    }

    override fun User.addChild(child: UserGroup, request: HttpServletRequest): Nothing {
        return DAOResource.UNSUPPORTED()
    }
}
