package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.link.OnDeletePolicy.CASCADE
import kotlinx.dnq.link.OnDeletePolicy.CLEAR
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdDateTimeProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdSetProp
import kotlinx.dnq.xdStringProp

/**
 * An application that uses the hub for logins and permissions. It can hold roles too; its
 * permissions, default roles and resources are its own.
 */
open class XdService(entity: Entity) : XdAuthorityHolder(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdService>("JPService")

    /**
     * Unique among services and stored trimmed.
     */
    override var name by xdRequiredStringProp(unique = true, trimmed = true)
    var key by xdRequiredStringProp(unique = true, trimmed = true)
    /** What the service signs in with, beside its id, to get tokens of its own (client credentials). */
    var secret by xdStringProp()
    var description by xdStringProp()
    var homeUrl by xdStringProp(trimmed = true)
    var iconURI by xdStringProp(trimmed = true)
    var applicationName by xdStringProp()
    var vendor by xdStringProp()
    var version by xdStringProp()
    var releaseDate by xdDateTimeProp()
    var groupUriPattern by xdStringProp()
    var userUriPattern by xdStringProp()
    var trusted by xdBooleanProp()
    /**
     * Sets of strings; assigning replaces the whole set.
     */
    var baseURLs by xdSetProp<XdService, String>()
    var redirectURIs by xdSetProp<XdService, String>()
    var untrustedRedirectURIs by xdSetProp<XdService, String>()

    /**
     * Deleting the service or the licence settings only clears the link.
     */
    var license: XdLicenseSettings? by xdLink0_1(XdLicenseSettings, onDelete = CLEAR, onTargetDelete = CLEAR)
    /**
     * Deleting the service deletes its permissions; deleting a permission only clears it from the
     * service.
     */
    val permissions: XdMutableQuery<XdPermission> by xdLink0_N(XdPermission::service, onDelete = CASCADE, onTargetDelete = CLEAR)
    /**
     * Default roles are children: they are deleted with the service.
     */
    val defaultRoles: XdMutableQuery<XdDefaultRole> by xdChildren0_N(XdDefaultRole::service)
    /**
     * Deleting the service deletes its resources; deleting a resource only unlinks it.
     */
    val resources: XdMutableQuery<XdResource> by xdLink0_N(XdResource::service, onDelete = CASCADE, onTargetDelete = CLEAR)

    /** Who may see the service on the hub's pages; all users when empty. */
    val viewers: XdMutableQuery<XdAuthorityHolder> by xdLink0_N(XdAuthorityHolder, onDelete = CLEAR, onTargetDelete = CLEAR)

    /** The roles that have at least one permission of this service. */
    val serviceRoles: XdQuery<XdRole>
        get() = XdRole.all().asSequence().filter { role -> role.permissions.asSequence().any { it.service == this } }.asQuery(XdRole)

    /**
     * A service lists no parent holders of its own.
     */
    override val parentAuthorityHolders: Set<XdAuthorityHolder>
        get() = emptySet()
}
