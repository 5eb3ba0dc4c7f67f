/*
 * Stored OAuth 2.0 account on top of XdBaseUserDetails: the server's id of the user, a trimmed
 * display name and an optional URL avatar. OAuth2UserDetailsSerializer creates one through new,
 * and beforeFlush keeps the avatar pointed at the same user as these details.
 */
package jetbrains.jetpass.auth.module.oauth2.dnq.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.profile.EmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdURLAvatar
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/** A user as an OAuth 2.0 server knows them: the id of its user info, the name and the picture. */
class XdOAuth2UserDetails(entity: Entity) : XdBaseUserDetails(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdOAuth2UserDetails>("OAuth2UserDetails") {
        fun new(identifier: String, email: EmailContact?, fullName: String?, avatar: String?, module: XdOAuth2AuthModule): XdOAuth2UserDetails = new {
            init(module, email, false)
            this.identifier = identifier
            this.fullName = fullName
            // No avatar entity exists until a picture URL is given.
            avatar?.let { urlAvatar = XdURLAvatar.new(it) }
        }
    }

    var identifier by xdRequiredStringProp(trimmed = true)
    override var fullName by xdStringProp(trimmed = true)
    /**
     * Deleting the details deletes the avatar; deleting the avatar only clears this link.
     */
    var urlAvatar: XdURLAvatar? by xdLink0_1(XdURLAvatar, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)

    override val avatar: XdURLAvatar? get() = urlAvatar

    override fun beforeFlush() {
        super.beforeFlush()
        // Skipped for removed entities, so a deleted account does not write to its avatar.
        if (!isRemoved) urlAvatar?.user = user
    }
}
