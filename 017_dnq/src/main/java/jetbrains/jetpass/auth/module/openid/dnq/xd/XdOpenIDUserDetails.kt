/*
 * Persists user details obtained through an OpenID module: the companion's new creates the entity,
 * hands the module and e-mail to the inherited init, then sets a trimmed identifier, the full name
 * and an optional URL avatar, which the avatar override exposes.
 */
package jetbrains.jetpass.auth.module.openid.dnq.xd

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.profile.EmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdURLAvatar
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType

import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.link.OnDeletePolicy

class XdOpenIDUserDetails(entity: Entity) : XdBaseUserDetails(entity) {

    companion object : XdUUIDObjectNaturalEntityType<XdOpenIDUserDetails>() {
        fun new(
            identifier: String?,
            email: EmailContact?,
            fullName: String?,
            avatar: String?,
            authModule: XdOpenIDAuthModule?
        ): XdOpenIDUserDetails {
            return new {
                // an e-mail without verification state counts as unverified
                init(authModule, email, email?.isVerified ?: false)
                if (identifier != null) this.identifier = identifier
                this.fullName = fullName
                // Each non-null URL gets a freshly created avatar entity; with null the link stays
                // empty.
                if(avatar != null) urlAvatar = XdURLAvatar.new { this.url = avatar }
            }
        }
    }

    var identifier by xdRequiredStringProp(trimmed = true)

    override var fullName: String? by xdStringProp(trimmed = true)

    /**
     * Deleting these details also deletes the linked avatar, while deleting the avatar only clears
     * this link.
     */
    var urlAvatar: XdURLAvatar? by xdLink0_1(XdURLAvatar, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)

    override val avatar: XdURLAvatar? get() = urlAvatar
}
