/*
 * Per-user two-factor settings that build on the shared secret type, adding an enabled flag and at
 * most one pending login session. A login starts a session that holds the user details. Finishing
 * the session deletes it and hands those details back. Switching the flag off clears any session
 * and the failure count when the entity is flushed.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.totp

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.xdChild0_1
import kotlinx.dnq.link.xdParent_opposite_single
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdBooleanProp

class XdTwoFactorAuthentication(entity: Entity) : XdTwoFactorAuthenticationSecret(entity) {

    companion object : XdNaturalEntityType<XdTwoFactorAuthentication>(SpringStoreContainer) {
        const val MAX_FAILURE_COUNT: Int = 10
    }

    var user by xdParent_opposite_single(XdUser::twoFactorAuthentication)

    var enabled by xdBooleanProp()

    var session by xdChild0_1(XdTwoFactorAuthenticationSession::twoFactorAuthentication)

    override fun beforeFlush() {
        super.beforeFlush()
        // Disabling two-factor authentication drops the pending session and resets the failure counter
        if (this.hasChanges(XdTwoFactorAuthentication::enabled) && !enabled) {
            // This runs only when enabled changed to false in the current transaction, so a record
            // that stays disabled is left alone on later flushes.
            session?.delete()
            failedAttemptsCounter = 0
        }
    }

    fun startSession(userDetails: XdBaseUserDetails): XdTwoFactorAuthenticationSession {
        return XdTwoFactorAuthenticationSession.new(this, userDetails)
    }

    fun finishSession(session: XdTwoFactorAuthenticationSession): XdBaseUserDetails {
        // The details are read before the delete, because the session entity is gone afterward.
        val userDetails = session.userDetails
        session.delete()
        return userDetails
    }
}
