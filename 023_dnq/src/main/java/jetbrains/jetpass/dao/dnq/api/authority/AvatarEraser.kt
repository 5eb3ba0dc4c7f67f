/*
 * Collects avatar values for erasure: it resolves the stored names of the Gravatar email, URL
 * avatar URL, and data avatar data and thumbnail properties, adds them to the builder's erased
 * values, and then applies two raw names.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.userManagement.persistence.dnq.XdAvatar
import jetbrains.jetpass.userManagement.persistence.dnq.XdDataAvatar
import jetbrains.jetpass.userManagement.persistence.dnq.XdGravatar
import jetbrains.jetpass.userManagement.persistence.dnq.XdURLAvatar
import kotlinx.dnq.util.entityType
import kotlinx.dnq.util.getDBName

object AvatarEraser : (EraserBuilder<in XdAvatar>) -> Unit by {
    /**
     * Each name resolves against the subtype that declares the property, not against XdAvatar.
     */
    it.erasedValues.add(GravatarEmailProperty.getDBName(XdGravatar::class.entityType))
    it.erasedValues.add(UrlAvatarUrlProperty.getDBName(XdURLAvatar::class.entityType))
    it.erasedValues.add(DataAvatarDataProperty.getDBName(XdDataAvatar::class.entityType))
    it.erasedValues.add(DataAvatarThumbnailProperty.getDBName(XdDataAvatar::class.entityType))
    // Erased by raw property name
    with(it) {
        -"pictureUrl"
        -"avatarUrl"
    }
}
