package jetbrains.jetpass.userManagement.persistence.dnq.module

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.Credentials
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationHandler
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy.CLEAR
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/**
 * A way to log in (the hub's own logins, or an outside system). Users who come through it for the
 * first time join its auto-join groups.
 */
abstract class XdAuthModule(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdAuthModule>("JPAuthModule")

    /** What kind of module this is, as shown to administrators. */
    abstract val type: String

    /**
     * Required, unique and trimmed, so a name that differs from another only by outer spaces
     * clashes with it.
     */
    var name by xdRequiredStringProp(unique = true, trimmed = true)
    var disabled by xdBooleanProp()

    /** The account the module logs in to the outside system with, when it needs one. */
    var login by xdStringProp(trimmed = true)
    var supportsTwoFactorAuthentication by xdBooleanProp()
    /**
     * Deleting the module or a group only clears the link; neither deletes the other.
     */
    val autoJoinGroups: XdMutableQuery<XdBaseUserGroup> by xdLink0_N(XdBaseUserGroup, onDelete = CLEAR, onTargetDelete = CLEAR)

    override val presentation: String
        get() = name

    /** The kind of credentials the module checks; null when it takes none directly (a redirect to another site). */
    open fun getCredentialsType(): Class<out Credentials>? = null

    /** What checks the credentials of a login through the module; null when it checks none. */
    open fun getAuthenticationHandler(): AuthenticationHandler<*>? = null

    /** What the login page shows of the module (an AuthModuleJSON); null when it shows nothing. */
    open fun getAuthModuleDescriptor(authUrl: AuthUrl): Any? = null

    /**
     * True only when the module has a credentials type and the credentials are an instance of it.
     * A module with no type applies to no credentials.
     */
    open fun isApplicable(credentials: Credentials): Boolean = getCredentialsType()?.isInstance(credentials) ?: false

    /** Whether the module is the one that answers at the URL (a federated login's return address). */
    open fun matchesUrl(url: String?): Boolean = false

    /** The module's own details of a user as text, to keep with the user; null for modules that keep none. */
    open fun serialize(userDetails: UserDetails): String? = null

    /**
     * The counterpart of serialize; null for modules that keep no details.
     */
    open fun deserialize(jsonUserDetails: String?): UserDetails? = null

    /**
     * For the new block of a subclass: gives the module its uuid and then, if one is given, its
     * name. A null name leaves the required name unset.
     */
    protected fun init(name: String?) {
        initUUID()
        name?.let { this.name = it }
    }
}
