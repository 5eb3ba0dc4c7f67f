package jetbrains.jetpass.oauth2.server

import javax.ws.rs.core.NewCookie

/**
 * A Set-Cookie value with no domain or comment; its text is the header's value.
 */
class NewCookieExt(name: String, value: String, path: String, maxAge: Int, secure: Boolean, httpOnly: Boolean) :
    NewCookie(name, value, path, null, null, maxAge, secure, httpOnly) {
    /**
     * Used as maxAge to tell the browser to delete the cookie.
     */
    companion object {
        /** The max age that makes the browser drop the cookie at once. */
        const val REMOVE_COOKIE = 0
    }
}
