package jetbrains.jetpass.auth.module.ldap.dnq.xd

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule

/**
 * An LDAP directory's login module, as the hub's data knows it. No part holds the directory login itself, so the module
 * only keeps what every module keeps; the migrations that fix modules and their users' details know its type.
 */
class XdLdapAuthModule(entity: Entity) : XdAuthModule(entity) {
    /**
     * The type string this module reports.
     */
    override val type = "LDAP"

    /**
     * The stored entity type name. Stored modules are found by it, so changing it loses them.
     */
    companion object : XdUUIDObjectNaturalEntityType<XdLdapAuthModule>("LdapAuthSetting")
}
