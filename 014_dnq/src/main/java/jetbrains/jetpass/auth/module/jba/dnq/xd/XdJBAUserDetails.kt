package jetbrains.jetpass.auth.module.jba.dnq.xd

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.profile.EmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import kotlinx.dnq.xdStringProp

/** A user's account at the account service: the login there (kept in login) and the full name. */
class XdJBAUserDetails(entity: Entity) : XdBaseUserDetails(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdJBAUserDetails>("JBAUserDetails") {
        /**
         * The login goes in the base login field, which the serializer matches on.
         */
        fun new(login: String, email: EmailContact?, fullName: String?, module: XdJBAAuthModule): XdJBAUserDetails = new {
            init(module, email, true)
            this.login = login
            this.fullName = fullName
        }
    }

    override var fullName by xdStringProp(trimmed = true)
}
