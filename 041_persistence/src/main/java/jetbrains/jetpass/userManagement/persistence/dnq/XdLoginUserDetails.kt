/*
 * Password details with no fields of their own; the factory fills the inherited ones.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule

/** Login and password details of the hub's own auth module. */
class XdLoginUserDetails(entity: Entity) : XdPasswordUserDetails(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdLoginUserDetails>("JPLoginUserDetails") {
        /**
         * Calls init before it sets the login and password. setPlainPassword draws a fresh random
         * salt and stores only the SHA-256 hash.
         */
        fun new(login: String?, password: String, module: XdAuthModule?): XdLoginUserDetails = new {
            init(module, null, false)
            this.login = login
            setPlainPassword(password)
        }
    }
}
