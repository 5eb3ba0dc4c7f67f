/*
 * Stores a Google account's details as an entity with an optional linked URL avatar. The factory
 * fills in identity, name and avatar. createOrUpdateAvatar reuses an existing avatar or creates
 * one. beforeFlush keeps the avatar's user in step with this record's user.
 */
package jetbrains.jetpass.auth.module.google.dnq.xd

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.profile.EmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdURLAvatar
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.util.isDefined
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdGoogleUserDetails(entity: Entity) : XdBaseUserDetails(entity) {

    companion object : XdUUIDObjectNaturalEntityType<XdGoogleUserDetails>("GoogleUserDetails") {
        fun new(identifier: String?, email: EmailContact?, fullName: String?, avatar: String?, module: XdGoogleAuthModule?): XdGoogleUserDetails = new {
            init(module = module, email = email, verifiedEmail = true)
            identifier?.let { this.identifier = it }
            this.fullName = fullName
            avatar?.let { createOrUpdateAvatar(it) }
        }
    }

    var identifier by xdRequiredStringProp(trimmed = true)
    override var fullName by xdStringProp(trimmed = true)
    /**
     * Deleting these details also deletes the avatar, while deleting the avatar only clears this
     * link.
     */
    var urlAvatar by xdLink0_1(XdURLAvatar, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)

    fun createOrUpdateAvatar(avatarURL: String) {
        if (urlAvatar != null) {
            urlAvatar?.url = avatarURL
        } else {
            // user is read only when it is already defined, so a new record with no user yet gets
            // an avatar with a null user; beforeFlush assigns it later.
            val user = if (isDefined(XdGoogleUserDetails::user)) this.user else null
            urlAvatar = XdURLAvatar.new(user, avatarURL)
        }
    }

    override fun beforeFlush() {
        super.beforeFlush()
        urlAvatar?.user = user
    }

    override val avatar get() = urlAvatar
}
