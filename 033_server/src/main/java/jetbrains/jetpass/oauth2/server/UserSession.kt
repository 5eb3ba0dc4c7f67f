package jetbrains.jetpass.oauth2.server

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser

/**
 * A user's login in the browser that the SSO cookie names, good until the time it expires
 * (milliseconds). The user is read in the caller's transaction.
 */
class UserSession(private val userId: String, val expires: Long) {
    /**
     * Resolved on every read, so it needs a transaction each time, and it throws once the user is
     * deleted.
     */
    val user: XdBaseUser
        get() = XdBaseUser.resolve(userId) ?: throw IllegalStateException("The user of the session is gone")

    /**
     * Still valid at exactly the expiry millisecond; expired only after it.
     */
    val isExpired: Boolean
        get() = System.currentTimeMillis() > expires
}
