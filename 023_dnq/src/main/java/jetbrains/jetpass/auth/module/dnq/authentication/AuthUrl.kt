package jetbrains.jetpass.auth.module.dnq.authentication

import javax.ws.rs.core.UriBuilder

/**
 * Where the login pages of the request that shows or runs a login are; the login page passes it to
 * the modules.
 */
interface AuthUrl {
    /** A new builder of the hub's REST root (…/api/rest), where the login resources are. */
    val builder: UriBuilder

    /** The OAuth 2.0 authorization endpoint, with the parameters of the client's request, that a login goes back to. */
    val oAuth2AuthEndpoint: String

    /** The same pages, for a login that continues the client request of these parameters. */
    fun withParameters(parameters: Map<String, String>): AuthUrl

    /** Where a federated login through the module starts: the browser is sent on to the outside provider. */
    fun getFederatedStartURL(moduleId: String): String = federated(moduleId, "start")

    /** Where the outside provider sends the browser back to, after a federated login through the module. */
    fun getFederatedReturnURL(moduleId: String): String = federated(moduleId, "land")

    /**
     * The module id goes in as a template value, so build() encodes it: a slash in the id cannot
     * add a path segment. Because path() changes the builder, this relies on builder giving a new
     * one each time.
     */
    private fun federated(moduleId: String, step: String) =
        builder.path("oauth2/interactive/federated/{module}/$step").build(moduleId).toASCIIString()

    /**
     * A thread sees only the value it set itself; a thread that never set one gets null.
     */
    companion object {
        /** The login pages of the request the thread serves, for code that has no request at hand. */
        @JvmField
        val CURRENT_AUTH_URL = ThreadLocal<AuthUrl>()
    }
}
