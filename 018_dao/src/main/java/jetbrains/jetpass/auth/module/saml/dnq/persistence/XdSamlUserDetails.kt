/*
 * Stores a SAML user's details as an entity: new initialises the base details from the module, the
 * email and the module's email-verified setting, then sets name id and full name.
 */
package jetbrains.jetpass.auth.module.saml.dnq.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.profile.EmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/** A user as a SAML identity provider names them: the name id of its assertions. */
class XdSamlUserDetails(entity: Entity) : XdBaseUserDetails(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdSamlUserDetails>("SamlUserDetails") {
        fun new(email: EmailContact?, nameId: String?, fullName: String?, module: XdSamlAuthModule): XdSamlUserDetails = new {
            init(module, email, module.isEmailVerified)
            // A null name id leaves the required property unset instead of assigning null.
            nameId?.let { this.nameId = it }
            this.fullName = fullName
        }
    }

    var nameId by xdRequiredStringProp(trimmed = true)
    override var fullName by xdStringProp(trimmed = true)
}
