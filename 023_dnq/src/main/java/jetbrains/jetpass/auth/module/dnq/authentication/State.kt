package jetbrains.jetpass.auth.module.dnq.authentication

import java.net.URI

/**
 * What a federated login keeps while the browser is at the outside provider: the client's request,
 * whether to remember the login, where the provider returns to, and whether another server passed
 * the login on.
 */
class State(
    val authParameters: Map<String, String>,
    val isRememberMe: Boolean,
    val landingUri: URI,
    val isProxied: Boolean
)
