package jetbrains.jetpass.userManagement.persistence.dnq.module

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.auth.module.dnq.authentication.UsernamePasswordCredentials
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import kotlinx.dnq.xdStringProp

/** A module that checks a login and password by a request to the outside system; the id is read from the answer. */
abstract class XdExternalPasswordAuthModule(entity: Entity) : XdExternalAuthModule(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdExternalPasswordAuthModule>("JPExternalPasswordAuthModule")

    var requestTemplate by xdStringProp()
    var responseAuthIdPath by xdStringProp()

    /** Where users of the outside system change their password. */
    var changePasswordURL by xdStringProp(trimmed = true)

    /**
     * This makes isApplicable true only for login and password credentials, so other kinds of
     * credentials never reach this module.
     */
    override fun getCredentialsType(): Class<UsernamePasswordCredentials> = UsernamePasswordCredentials::class.java
}
