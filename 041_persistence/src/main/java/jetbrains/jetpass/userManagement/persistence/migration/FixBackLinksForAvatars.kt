/*
 * Sets the user link on avatars that lack one, taking the user first from the profile and then
 * from the base user details that reference the avatar, and logs each change. An avatar reached in
 * both passes is linked in the first pass and skipped in the second.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdAvatar
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdProfile
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import kotlinx.dnq.util.isDefined
import mu.KLogging

class FixBackLinksForAvatars : MigrationImpl() {

    companion object : KLogging()

    override fun apply() {
        XdProfile.query(XdProfile::avatar ne null).toList().forEach { profile ->
            val avatar = profile.avatar

            // The null check repeats the query filter so avatar is smart-cast to non-null, and
            // avatars whose user link is already defined are left unchanged.
            if (avatar != null && !avatar.isDefined(XdAvatar::user)) {
                avatar.user = profile.user
                logger.info { "Fixed avatar back link for user ${profile.user.login} profile" }
            }
        }

        XdBaseUserDetails.query(XdBaseUserDetails::avatar ne null).toList().forEach { details ->
            val avatar = details.avatar

            if (avatar != null && !avatar.isDefined(XdAvatar::user)) {
                avatar.user = details.user
                logger.info { "Fixed avatar back link for user ${details.user.login} details" }
            }
        }
    }
}
