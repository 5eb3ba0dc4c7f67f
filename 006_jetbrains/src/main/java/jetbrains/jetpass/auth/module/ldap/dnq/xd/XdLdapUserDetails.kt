package jetbrains.jetpass.auth.module.ldap.dnq.xd

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType

/** A user's details from an LDAP module (see XdLdapAuthModule). */
class XdLdapUserDetails(entity: Entity) : XdBaseUserDetails(entity) {
    /**
     * The stored entity type name. Stored details are found by it, so it must stay as it is.
     */
    companion object : XdUUIDObjectNaturalEntityType<XdLdapUserDetails>("LdapUserDetails")
}
