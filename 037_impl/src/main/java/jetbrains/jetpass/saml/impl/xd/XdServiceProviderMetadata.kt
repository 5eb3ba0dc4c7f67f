/*
 * Persistent DNQ entity holding a SAML service provider's settings: its unique name and entity ID,
 * its assertion consumer URL, its logout flag, and the attribute names used to map login, full
 * name, email and groups.
 */
package jetbrains.jetpass.saml.impl.xd

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import kotlinx.dnq.simple.url
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdServiceProviderMetadata(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdServiceProviderMetadata>("JPServiceProviderMetadata") {
        /**
         * New entities get a UUID and the default attribute names below.
         */
        fun new(): XdServiceProviderMetadata = new {
            initUUID()
            initAttributeNames()
        }
    }

    override val presentation: String get() = name

    var name by xdRequiredStringProp(unique = true)
    /**
     * Stored under the database name "entityId".
     */
    var samlEntityID by xdRequiredStringProp(unique = true, dbName = "entityId")
    var description by xdStringProp()
    /**
     * Trimmed, then checked by the url() constraint.
     */
    var assertionConsumerUrl by xdRequiredStringProp(trimmed = true) { url() }

    var logoutResponseSupported by xdBooleanProp()

    var loginAttributeName by xdStringProp()
    var fullNameAttributeName by xdStringProp()
    var emailAttributeName by xdStringProp()
    var groupsAttributeName by xdStringProp()

    /**
     * Overwrites any existing attribute names with these defaults.
     */
    fun initAttributeNames() {
        loginAttributeName = "uid"
        fullNameAttributeName = "displayName"
        emailAttributeName = "mail"
        groupsAttributeName = "member-of"
    }
}
