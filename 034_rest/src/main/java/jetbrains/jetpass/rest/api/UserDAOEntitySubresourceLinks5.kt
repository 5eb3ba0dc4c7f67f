/*
 * Exposes a user's direct group memberships as a link subresource of the user REST resource,
 * backed by an anonymous LinkDAO. Listing reads the user's groups, while adding, removing and
 * finding a group all go through the user group DAO reached from the enclosing subresource,
 * addressing groups and users by id.
 */
package jetbrains.jetpass.rest.api

import javax.servlet.http.HttpServletRequest

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.dao.api.authority.UserDAO
import jetbrains.jetpass.rest.api.resource.DAOResource
import jetbrains.jetpass.rest.api.resource.LinkDAO
import jetbrains.jetpass.rest.dto.UserGroupJSON
import jetbrains.jetpass.rest.dto.UserJSON

class UserDAOEntitySubresourceLinks5(private val subresource: UserDAOResource.UserDAOEntitySubresource, path: String?) : DAOResource<User, UserJSON, UserDAO>.DAOEntitySubresource.LinkDAOSubresource<UserGroup, UserGroupJSON>(path) {

    override fun getLinkDAO(): LinkDAO<User, UserGroup, UserGroupJSON> {
        return object : LinkDAO<User, UserGroup, UserGroupJSON>() {

            override fun User.getChildren(request: HttpServletRequest): Iterable<UserGroup> {
                return this.groups
            }

            override fun UserGroup.getChildKey(): String {
                return this.id
            }

            /**
             * Membership is dropped from the group side, passing the group id first and the user
             * id second.
             */
            override fun User.removeChild(child: UserGroup, request: HttpServletRequest) {
                subresource.resource.api.userGroupDAO.removeUser(child.id, this.id)
            }

            /**
             * The same child object is returned once the group DAO has recorded the membership, so
             * no fresh copy is loaded.
             */
            override fun User.addChild(child: UserGroup, request: HttpServletRequest): UserGroup {
                subresource.resource.api.userGroupDAO.addUser(child.id, this.id)
                return child
            }

            override fun User.findChild(childKey: String, request: HttpServletRequest): UserGroup? {
                val child = subresource.resource.api.userGroupDAO.get(childKey)
                return if (child != null) {
                    // a group containing all users matches any user; otherwise the user must be a member
                    if (child.isAllUsers) {
                        child
                    } else {
                        // Only reached for ordinary groups; the query string embeds this user's id
                        // and the requested key together.
                        subresource.resource.api.userGroupDAO.allItems.query("user: {${this.id}} and id: {$childKey}").first()
                    }
                } else null
            }
        }
    }
}
