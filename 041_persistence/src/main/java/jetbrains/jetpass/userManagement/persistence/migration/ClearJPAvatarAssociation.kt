package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdAvatar
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList

/**
 * An avatar is associated with a user only while that user's profile or login details show it:
 * the user link of an avatar that nothing shows any more is cleared.
 */
class ClearJPAvatarAssociation : MigrationImpl() {
    override fun apply() {
        // Collects avatars shown by any profile or any login details. Both queries skip entities
        // without an avatar.
        val shown = XdProfile.query(XdProfile::avatar ne null).toList().mapNotNull { it.avatar }.toSet() +
            XdBaseUserDetails.query(XdBaseUserDetails::avatar ne null).toList().mapNotNull { it.avatar }
        // Only avatars linked to a user are checked. The avatar itself stays; only its user link
        // is cleared.
        XdAvatar.query(XdAvatar::user ne null).toList().filter { it !in shown }.forEach { it.user = null }
    }
}
