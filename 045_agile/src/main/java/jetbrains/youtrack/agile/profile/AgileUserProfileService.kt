/*
 * Finds a user's board profile by its owner and wraps it in AgileUserProfile.
 */
package jetbrains.youtrack.agile.profile

import jetbrains.youtrack.agile.persistence.XdAgileUserProfile
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import org.springframework.stereotype.Service

/** The users' board profiles; a user gets one on first use. */
@Service("agileUserProfileService")
class AgileUserProfileService {
    /**
     * Takes the first profile the user owns, or creates one when there is none, so a profile is
     * always returned.
     */
    fun getProfile(user: XdUser): AgileUserProfile =
            AgileUserProfile(XdAgileUserProfile.query(XdAgileUserProfile::owner eq user).firstOrNull() ?: XdAgileUserProfile.new(user))
}
