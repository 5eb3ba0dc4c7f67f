/*
 * Holds a user's contact entities and account names. setEmail and setJabber reuse the linked
 * contact or make one, then point it at the profile's user. Every flush hands the profile to its
 * user. Deleting the profile deletes its contacts and avatar, while deleting one of those only
 * clears the link here.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.link.OnDeletePolicy.CASCADE
import kotlinx.dnq.link.OnDeletePolicy.CLEAR
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdStringProp
import jetbrains.jetpass.dnq.SpringStoreContainer
import kotlinx.dnq.XdNaturalEntityType

/** What a user tells about themselves: contacts, avatar, accounts and locale. */
class XdProfile(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProfile>("JPProfile", SpringStoreContainer)

    var user: XdUser by xdParent(XdUser::profile)

    var email: XdEmailContact? by xdLink0_1(XdEmailContact, onDelete = CASCADE, onTargetDelete = CLEAR)
    /** A new address waiting for its owner to verify it; it replaces email then. */
    var unverifiedEmail: XdEmailContact? by xdLink0_1(XdEmailContact, "unverifiedEmail", onDelete = CASCADE, onTargetDelete = CLEAR)
    var jabber: XdJabberContact? by xdLink0_1(XdJabberContact, onDelete = CASCADE, onTargetDelete = CLEAR)
    var avatar: XdAvatar? by xdLink0_1(XdAvatar, onDelete = CASCADE, onTargetDelete = CLEAR)

    var skypeAccount by xdStringProp(trimmed = true)
    var icqAccount by xdStringProp(trimmed = true)
    var linkedInAccount by xdStringProp(trimmed = true)
    var locale by xdStringProp()

    /** Replaces the address; the verified flag is kept unless given. */
    fun setEmail(email: String, verified: Boolean?) {
        /**
         * With a changed address and verified null, the flag goes back to false. With the same
         * address and verified null, the flag stays as it was. With the same address and true or
         * false, the flag takes that value.
         */
        val contact = this.email ?: XdEmailContact.new().also { this.email = it }
        if (contact.email != email) {
            contact.email = email
            contact.verified = verified ?: false
        } else if (verified != null) {
            contact.verified = verified
        }
        /**
         * Set on every call, so a contact made here always belongs to the profile's user.
         */
        contact.user = user
    }

    fun setJabber(jabber: String) {
        val contact = this.jabber ?: XdJabberContact.new().also { this.jabber = it }
        contact.jabber = jabber
        contact.user = user
    }

    /**
     * The base handling runs first; then, on every flush, the user gets this profile.
     */
    override fun beforeFlush() {
        super.beforeFlush()
        user.onProfileBeforeFlush(this)
    }
}
