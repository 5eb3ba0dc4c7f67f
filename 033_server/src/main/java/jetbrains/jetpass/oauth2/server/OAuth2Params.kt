package jetbrains.jetpass.oauth2.server

import java.net.URLDecoder
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.core.UriBuilder

/** The parameters of an OAuth 2.0 authorization request, which a login carries on to its end. */
val AUTH_PARAMETERS = listOf("response_type", "client_id", "redirect_uri", "scope", "state", "request_credentials", "access_type", "nonce")

fun urlDecode(value: String): String = URLDecoder.decode(value, "UTF-8")

/** Adds the values as query parameters. */
fun copyParams(builder: UriBuilder, params: Map<String, String>): UriBuilder =
    params.entries.fold(builder) { b, (name, value) -> b.q(name, value) }

/** Adds the query parameter when the value is given; the value is taken as it is, not as a template. */
fun UriBuilder.q(name: String, value: String?): UriBuilder =
    if (value == null) this else queryParam(name, "{v}").resolveTemplate("v", value)

/** The authorization request's parameters that the request (query or form) carries. */
fun HttpServletRequest.getAuthParameters(): Map<String, String> =
    AUTH_PARAMETERS.mapNotNull { name -> getParameter(name)?.let { name to it } }.toMap()
