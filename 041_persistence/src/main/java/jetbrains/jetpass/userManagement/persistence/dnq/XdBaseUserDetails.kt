package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.module.LoginContext
import jetbrains.jetpass.api.authority.profile.EmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlinx.dnq.link.OnDeletePolicy.CASCADE
import kotlinx.dnq.link.OnDeletePolicy.CLEAR
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdDateTimeProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdStringProp
import org.joda.time.DateTime

/**
 * How a user logs in through one auth module: the module, the login and email it knows the user
 * by, and when the user last came this way. A user joins the module's auto-join groups when the
 * details are added.
 */
abstract class XdBaseUserDetails(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdBaseUserDetails>("JPBaseUserDetails")

    var user: XdUser by xdParent(XdUser::details)
    var authSetting: XdAuthModule? by xdLink0_1(XdAuthModule, onTargetDelete = CASCADE)
    var email: XdEmailContact? by xdLink0_1(XdEmailContact, onDelete = CASCADE, onTargetDelete = CLEAR)
    var jabber: XdJabberContact? by xdLink0_1(XdJabberContact, onDelete = CASCADE, onTargetDelete = CLEAR)
    open var login: String? by xdStringProp(trimmed = true)
    var firstName by xdStringProp(trimmed = true)
    var lastName by xdStringProp(trimmed = true)

    /** The common name and the first name as a directory gives them. */
    var cn by xdStringProp(trimmed = true)
    var firstname by xdStringProp(trimmed = true)

    /** What the auth module told about the user, as text. */
    var details by xdStringProp()

    var lastAccessTime by xdDateTimeProp()
    var lastAccessAddress by xdStringProp()
    var lastAccessUserAgent by xdStringProp()

    var authModule: XdAuthModule?
        get() = authSetting
        set(value) {
            authSetting = value
        }

    open val fullName: String?
        get() = listOfNotNull(firstName, lastName).joinToString(" ").takeIf { it.isNotEmpty() }

    /** The picture the auth module gives for the user; none by default. */
    open val avatar: XdAvatar?
        get() = null

    /**
     * Falls back to the email, then to the id, when there is no login.
     */
    override val presentation: String
        get() = login ?: email?.email ?: uuid

    /** Sets the module and the email contact, and marks whether the module verified the email. */
    protected fun init(module: XdAuthModule?, email: EmailContact?, verifiedEmail: Boolean) {
        initUUID()
        authSetting = module
        // The contact is verified when the caller says so or when the given contact already is;
        // with no address, no contact is made.
        email?.email?.let { createOrUpdateEmailContact(it, verifiedEmail || email.isVerified == true) }
    }

    /** Sets the email of these details (none for a null address); the verified flag is kept unless given. */
    fun createOrUpdateEmailContact(email: String?, verified: Boolean?) {
        // A blank address deletes the contact rather than storing an empty one.
        if (email.isNullOrBlank()) {
            this.email?.delete()
            return
        }
        val contact = this.email ?: XdEmailContact.new().also { this.email = it }
        // A changed address loses its verification, unless a verified flag passed below sets it
        // again.
        if (contact.email != email.trim()) contact.verified = false
        contact.email = email.trim()
        verified?.let { contact.verified = it }
        // Linked back to these details; the contact's user is set at flush.
        contact.details = this
    }

    /** Sets the instant messaging address of these details (none for a null one). */
    fun updateJabber(jabber: String?, verified: Boolean?) {
        if (jabber.isNullOrBlank()) {
            this.jabber?.delete()
            return
        }
        val contact = this.jabber ?: XdJabberContact.new().also { this.jabber = it }
        contact.jabber = jabber.trim()
        verified?.let { contact.verified = it }
        contact.details = this
    }

    /** Makes the secret these details log in with (a password, say) unusable; details without one have nothing to reset. */
    open fun resetSecret() {}

    /** Records a login through these details. */
    open fun access(loginContext: LoginContext?) {
        lastAccessTime = DateTime.now()
    }

    override fun beforeFlush() {
        super.beforeFlush()
        // Nothing is synced or joined for removed details.
        if (isRemoved) return
        // The contacts follow the details' user, so moving the details to another user moves their
        // addresses too.
        email?.let { if (it.user != user) it.user = user }
        jabber?.let { if (it.user != user) it.user = user }
        if (isNew) {
            // Only on the first flush, so the module's auto-join groups are joined once, when the
            // details are added, and not again on later changes.
            authSetting?.autoJoinGroups?.asSequence()?.forEach { it.addUser(user) }
        }
    }
}
