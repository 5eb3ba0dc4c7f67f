package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.profile.EmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule

/** Email and password details: the user logs in with the email address. */
class XdEmailUserDetails(entity: Entity) : XdPasswordUserDetails(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdEmailUserDetails>("JPEmailUserDetails") {
        fun new(email: EmailContact, module: XdAuthModule?): XdEmailUserDetails = new {
            // No login is set; login() also finds details by their email address, ignoring case.
            init(module, email, false)
        }
    }
}
