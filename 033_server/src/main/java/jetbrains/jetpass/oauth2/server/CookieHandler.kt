package jetbrains.jetpass.oauth2.server

import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdInternalSettings

import org.joda.time.Seconds

/**
 * The login sessions, kept in memory under the value of the SSO cookie. A session lasts the
 * internal settings' session interval, a remembered one their remember-me interval; only the
 * cookie of a remembered login outlives the browser.
 */
object CookieHandler {
    /** How long the browser keeps the cookie; -1 until the browser closes. */
    class CookieData(val maxAge: Seconds)

    /**
     * In memory only: sessions end with the process and are not shared between processes.
     */
    private val sessions = ConcurrentHashMap<String, UserSession>()
    private val random = SecureRandom()

    /** A new session of the user (in a transaction): the cookie's value and how the browser keeps it. */
    fun open(user: XdBaseUser, rememberMe: Boolean): Pair<String, CookieData> {
        val settings = XdInternalSettings.getInstance()
        val lifetime = if (rememberMe) settings.rememberMeInterval else settings.sessionInterval
        /**
         * Expired sessions are pruned here on each open. Otherwise only find removes one, when it
         * is asked for.
         */
        sessions.values.removeIf { it.isExpired }
        /**
         * 24 random bytes, which come out as 32 URL-safe characters without padding.
         */
        val value = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also { random.nextBytes(it) })
        /**
         * The expiry is in milliseconds. For a 3600 s lifetime it is now + 3,600,000. 1000L makes
         * the product a Long, so it cannot overflow an Int.
         */
        sessions[value] = UserSession(user.uuid, System.currentTimeMillis() + lifetime * 1000L)
        /**
         * -1 makes a session cookie, so only a remembered login keeps its cookie after the browser
         * closes.
         */
        return value to CookieData(Seconds.seconds(if (rememberMe) lifetime else -1))
    }

    /** The live session the cookie names; null when there is none. */
    fun find(cookie: String?): UserSession? {
        val session = cookie?.let { sessions[it] } ?: return null
        // An expired session is removed when it is looked up.
        if (session.isExpired) {
            sessions.remove(cookie)
            return null
        }
        return session
    }

    fun close(cookie: String?) {
        cookie?.let { sessions.remove(it) }
    }
}
