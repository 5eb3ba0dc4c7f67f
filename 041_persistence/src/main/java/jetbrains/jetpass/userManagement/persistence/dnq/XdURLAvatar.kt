package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdStringProp

/** A picture found at a URL. */
class XdURLAvatar(entity: Entity) : XdAvatar(entity) {
    companion object : XdNaturalEntityType<XdURLAvatar>("JPURLAvatar", SpringStoreContainer) {
        /**
         * The url may be null; getAvatarURL then returns null.
         */
        fun new(url: String?): XdURLAvatar = new { this.url = url }

        /**
         * Sets the user as well; either may be null.
         */
        fun new(user: XdUser?, url: String?): XdURLAvatar = new { this.user = user; this.url = url }
    }

    /**
     * Stored trimmed, so the address handed out has no surrounding spaces.
     */
    var url by xdStringProp(trimmed = true)

    /** The address of the picture: one picture at an address, whatever size and pixel ratio are asked for. */
    @Suppress("UNUSED_PARAMETER")
    fun getAvatarURL(size: Int?, dpr: Float?): String? = url
}
