/*
 * Reads, writes and removes the auth cookie, scoped under the OAuth2 path. Setting and removing
 * both go through a private helper that adds two Set-Cookie headers, so the cookie exists on two
 * path forms.
 */
package jetbrains.jetpass.oauth2.server

import javax.servlet.http.Cookie
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.core.Response.ResponseBuilder

import jetbrains.jetpass.core.webr.async.RequestContext

private const val AUTH_COOKIE_NAME = "CASTGC"
private const val SET_COOKIE_HEADER = "Set-Cookie"
private const val OAUTH2_COOKIE_PATH = "/oauth2"

/**
 * Returns null when the request has no cookies or none with the auth name; otherwise returns the
 * URL-decoded value.
 */
fun HttpServletRequest.getCookie(): String? = findCookie(AUTH_COOKIE_NAME)?.value?.let { urlDecode(it) }

private fun HttpServletRequest.findCookie(name: String): Cookie? = cookies?.find { name == it.name }

fun ResponseBuilder.setCookieData(
    info: CookieHandler.CookieData,
    value: String
) = cookie(
    AUTH_COOKIE_NAME,
    value,
    info.maxAge.seconds
)

fun ResponseBuilder.removeAuthCookie(): ResponseBuilder = cookie(
    name = AUTH_COOKIE_NAME,
    value = null,
    maxAgeInSeconds = NewCookieExt.REMOVE_COOKIE
)

private fun ResponseBuilder.cookie(name: String, value: String?, maxAgeInSeconds: Int): ResponseBuilder {
    val oauth2authURI = RequestContext.contextPath + RequestContext.servletPath + OAUTH2_COOKIE_PATH

    // A null or empty value becomes an empty string, so removal writes an empty cookie with the
    // removal max-age.
    val newCookieValue = if (value.isNullOrEmpty()) "" else value

    return apply {
        header(
            SET_COOKIE_HEADER,
            NewCookieExt(name, newCookieValue, oauth2authURI, maxAgeInSeconds, RequestContext.isSecure, true).toString()
        )

        // The second copy drops the first "api/", e.g. "/hub" + "/api/rest" + "/oauth2" gives
        // "/hub/rest/oauth2", so both path forms carry the same cookie.
        header(
            SET_COOKIE_HEADER,
            NewCookieExt(
                name,
                newCookieValue,
                oauth2authURI.replaceFirst("api/".toRegex(), ""),
                maxAgeInSeconds,
                RequestContext.isSecure, true
            ).toString()
        )
    }
}
