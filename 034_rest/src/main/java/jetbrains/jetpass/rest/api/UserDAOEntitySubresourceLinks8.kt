/*
 * Links license settings to a user for the user REST resource via an anonymous LinkDAO. Children
 * come from the user's licenses and are keyed by id, while adding and removing hand whole user and
 * license objects to the user DAO rather than ids.
 */
package jetbrains.jetpass.rest.api

import javax.servlet.http.HttpServletRequest

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.settings.LicenseSettings
import jetbrains.jetpass.dao.api.authority.UserDAO
import jetbrains.jetpass.rest.api.resource.DAOResource
import jetbrains.jetpass.rest.api.resource.LinkDAO
import jetbrains.jetpass.rest.dto.LicenseJSON
import jetbrains.jetpass.rest.dto.UserJSON

class UserDAOEntitySubresourceLinks8(private val subresource: UserDAOResource.UserDAOEntitySubresource, path: String?) : DAOResource<User, UserJSON, UserDAO>.DAOEntitySubresource.LinkDAOSubresource<LicenseSettings, LicenseJSON>(path) {
    override fun getLinkDAO(): LinkDAO<User, LicenseSettings, LicenseJSON> {
        return object : LinkDAO<User, LicenseSettings, LicenseJSON>() {
            override fun User.getChildren(request: HttpServletRequest): Iterable<LicenseSettings> {
                return this.licenses
            }

            override fun LicenseSettings.getChildKey(): String {
                return this.id
            }

            /**
             * The result is whatever the DAO returns for the new link, which need not be the child
             * passed in.
             */
            override fun User.addChild(child: LicenseSettings, request: HttpServletRequest): LicenseSettings {
                return subresource.resource.dao.addLicense(this, child)
            }

            /**
             * Unlike the add path, nothing is returned here; removal is left entirely to the DAO.
             */
            override fun User.removeChild(child: LicenseSettings, request: HttpServletRequest) {
                subresource.resource.dao.removeLicense(this, child)
            }
        }
    }

}
