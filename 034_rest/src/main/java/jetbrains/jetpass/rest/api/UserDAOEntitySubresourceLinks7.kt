/*
 * Lets the user REST resource list, add and remove a user's SSH public keys through an anonymous
 * LinkDAO. Keys are identified by fingerprint rather than by an id, and both mutations go through
 * the resource's user DAO.
 */
package jetbrains.jetpass.rest.api

import javax.servlet.http.HttpServletRequest

import jetbrains.jetpass.api.authority.SshPublicKey
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.dao.api.authority.UserDAO
import jetbrains.jetpass.dao.dnq.api.authority.JetPassSshPublicKey
import jetbrains.jetpass.rest.api.resource.DAOResource
import jetbrains.jetpass.rest.api.resource.LinkDAO
import jetbrains.jetpass.rest.dto.SshPublicKeyJSON
import jetbrains.jetpass.rest.dto.UserJSON

class UserDAOEntitySubresourceLinks7(private val subresource: UserDAOResource.UserDAOEntitySubresource, path: String?) : DAOResource<User, UserJSON, UserDAO>.DAOEntitySubresource.LinkDAOSubresource<SshPublicKey, SshPublicKeyJSON>(path) {

    override fun getLinkDAO(): LinkDAO<User, SshPublicKey, SshPublicKeyJSON> {
        return object : LinkDAO<User, SshPublicKey, SshPublicKeyJSON>() {

            override fun User.getChildren(request: HttpServletRequest): Iterable<SshPublicKey> {
                return this.sshPublicKeys
            }

            /**
             * The fingerprint is the child key, and it is also what removeChild passes to the DAO
             * to pick the key to delete.
             */
            override fun SshPublicKey.getChildKey(): String {
                return this.fingerPrint
            }

            override fun User.removeChild(child: SshPublicKey, request: HttpServletRequest) {
                subresource.resource.dao.removeSshPublicKey(this.id, child.fingerPrint)
            }

            /**
             * Returns the key object produced by the DAO, not the incoming child, so callers see
             * the stored form.
             */
            override fun User.addChild(child: SshPublicKey, request: HttpServletRequest): JetPassSshPublicKey {
                return subresource.resource.dao.addSshPublicKey(this.id, child)
            }
        }
    }

}
