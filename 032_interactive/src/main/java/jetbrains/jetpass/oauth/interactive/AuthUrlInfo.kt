/*
 * Gives the auth code the hub's REST root as the current JAX-RS request sees it, together with the
 * client's authorization parameters for the oauth2/auth address.
 */
package jetbrains.jetpass.oauth.interactive

import javax.ws.rs.core.Context
import javax.ws.rs.core.UriBuilder
import javax.ws.rs.core.UriInfo

import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.oauth2.server.copyParams

/**
 * The login pages' addresses as the request sees the hub's REST root.
 */
class AuthUrlInfo : AuthUrl {
    /**
     * Injected by JAX-RS when the class is a bean parameter; a copy made by withParameters reuses
     * the same instance.
     */
    @Context
    lateinit var uriInfo: UriInfo

    private var parameters: Map<String, String> = emptyMap()

    override val builder: UriBuilder
        get() = uriInfo.baseUriBuilder

    /**
     * The REST root with oauth2/auth appended and the stored parameters copied on, as an ASCII
     * string.
     */
    override val oAuth2AuthEndpoint: String
        get() = copyParams(builder.path("oauth2/auth"), parameters).build().toASCIIString()

    /**
     * Returns a new instance instead of changing this one, so the injected object keeps its empty
     * parameters.
     */
    override fun withParameters(parameters: Map<String, String>): AuthUrl = AuthUrlInfo().also {
        it.uriInfo = uriInfo
        it.parameters = parameters
    }
}
