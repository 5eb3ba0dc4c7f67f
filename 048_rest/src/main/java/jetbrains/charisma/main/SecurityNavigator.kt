package jetbrains.charisma.main

import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.rpc.rest.runtime.RestRequests

/** Logs users in and out of the web session of the request being served. */
class SecurityNavigator {
    /** Makes the user the principal of this request and, through the session, of the next ones. */
    fun login(user: Entity, rememberMe: Boolean) {
        principalManager.setPrincipal(user.id)
        RestRequests.current()?.let { request ->
            val session = request.getSession(true)
            session.setAttribute(SESSION_USER, user.id.toString())
            // Fourteen days in seconds: 14 * 24 * 3600 = 1,209,600.
            if (rememberMe) session.maxInactiveInterval = 14 * 24 * 3600
        }
    }

    fun logout() {
        principalManager.setPrincipal(null)
        // A request without a session is left without one.
        RestRequests.current()?.getSession(false)?.invalidate()
    }

    companion object {
        const val SESSION_USER = "tracker.user"
    }
}

val securityNavigator = SecurityNavigator()
