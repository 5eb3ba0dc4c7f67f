/*
 * Keeps a login that is waiting for its second factor: which user details it came through and when
 * it began. The companion's new links the session to its XdTwoFactorAuthentication, which owns it
 * as its session child.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.totp

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy.CASCADE
import kotlinx.dnq.xdDateTimeProp
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdParent
import org.joda.time.DateTime

/** A login that passed its first factor and waits for the code: the details it came through. */
class XdTwoFactorAuthenticationSession(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdTwoFactorAuthenticationSession>("JPTwoFactorAuthenticationSession", SpringStoreContainer) {
        /**
         * Use this rather than the plain new: it also sets the required parent.
         */
        fun new(twoFactorAuthentication: XdTwoFactorAuthentication, userDetails: XdBaseUserDetails): XdTwoFactorAuthenticationSession = new {
            this.userDetails = userDetails
            // The clock is read once at creation; started is never updated after that.
            started = DateTime.now()
        }.also { twoFactorAuthentication.session = it }
    }

    /**
     * Set through twoFactorAuthentication.session in the companion's new, not directly.
     */
    var twoFactorAuthentication: XdTwoFactorAuthentication by xdParent(XdTwoFactorAuthentication::session)
    /**
     * CASCADE: deleting the user details deletes the waiting session.
     */
    var userDetails: XdBaseUserDetails by xdLink1(XdBaseUserDetails, onTargetDelete = CASCADE)
    var started by xdDateTimeProp()
}
