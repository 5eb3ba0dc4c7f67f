/*
 * Runs a two-step federated login through an auth module's handler, with both steps inside
 * GodMode.eval so that any exception becomes an AuthError response. The start step saves a State
 * in authStateStore and gives its id to the handler's start call. The landing step asks the
 * handler to restore that State through a lookup in the same store, then logs in with the saved
 * auth parameters. Both steps share withFederatedAuthenticationHandler, which resolves and checks
 * the module before running step-specific code.
 */
package jetbrains.jetpass.oauth.interactive

import java.util.concurrent.ExecutionException

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.core.Response

import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.dnq.authentication.FederatedAuthenticationHandler
import jetbrains.jetpass.auth.module.dnq.authentication.ServletRequestCredentials
import jetbrains.jetpass.auth.module.dnq.authentication.State
import jetbrains.jetpass.core.store.OneTimeStore
import jetbrains.jetpass.oauth2.server.AuthError
import jetbrains.jetpass.oauth2.server.getAuthParameters
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule

object FederatedAuthenticationUtil {
    /**
     * Start puts State entries here, and the landing step reads them back by id through
     * authStateStore[it], so both steps must use this one store.
     */
    val authStateStore: OneTimeStore<State> by SpringUtils.bean("authStateStore")

    fun startFederatedAuthentication(moduleID: String, request: HttpServletRequest, authUrl: AuthUrl, rememberMe: Boolean, proxy: Boolean): Response {
        val authParameters = request.getAuthParameters()
        // The incoming request's own auth parameters are known here, so every start failure goes
        // to loginFailed instead of fatal.
        return withFederatedAuthenticationHandler(moduleID, "Federated auth start for module [$moduleID]", fn = { _, authenticationHandler ->
            val landingUri = authenticationHandler.getReturnUri(authUrl)
            val state: State = State(authParameters, rememberMe, landingUri, proxy)
            val stateId: String = authStateStore.put(state)

            authenticationHandler.start(request, state, stateId, authUrl)
        }, handleError = { authError: AuthError ->
            loginFailed(authError, authParameters)
        })
    }

    fun landFederatedAuthentication(moduleID: String, request: HttpServletRequest, authUrl: AuthUrl): Response {
        var actionState: State? = null
        // The lambda reads actionState when an error happens, not when it is defined. Errors
        // raised before the state is restored, or in a proxied flow, become fatal. Other errors go
        // to loginFailed with the saved parameters.
        val handleError: (authError: AuthError) -> Response = { authError ->
            if (actionState == null || actionState!!.isProxied) {
                fatal(authError)
            } else {
                loginFailed(authError, actionState!!.authParameters)
            }
        }

        return withFederatedAuthenticationHandler(moduleID, "Federated auth land for module [$moduleID]", fn = { setting, authenticationHandler ->
            val state: State? = authenticationHandler.restoreState(request, authUrl, { authStateStore[it] })
            actionState = state
            if (state == null) {
                fatal(AuthErrors.cantRestoreFederatedState())
            } else {
                val credentials: ServletRequestCredentials = ServletRequestCredentials(setting.entity, request, state, authUrl)

                val authParameters = state.authParameters
                try {
                    LoginActions.login(credentials, authUrl.withParameters(authParameters), authParameters, state.isRememberMe)
                } catch (ex: ExecutionException) {
                    throw ex.cause ?: ex
                }
            }
        }, handleError = handleError)
    }

    /**
     * An unknown moduleID, for example "x", produces unresolvedAuthProvider("x") through
     * handleError, and fn never runs. The credentials type must equal ServletRequestCredentials
     * exactly; a subclass is rejected.
     */
    private fun withFederatedAuthenticationHandler(moduleID: String,
                                                   action: String,
                                                   fn: (XdAuthModule, FederatedAuthenticationHandler<*>) -> Response,
                                                   handleError: (AuthError) -> Response): Response {

        return GodMode.eval(action, {
            val authModule = XdAuthModule.resolve(moduleID)
            if (authModule == null) {
                handleError(AuthErrors.unresolvedAuthProvider(moduleID))
            } else if (authModule.getCredentialsType() != ServletRequestCredentials::class.java) {
                handleError(AuthErrors.authUnsupported(authModule.name))
            } else {
                val authenticationHandler: FederatedAuthenticationHandler<*> = authModule.getAuthenticationHandler() as FederatedAuthenticationHandler<*>
                fn(authModule, authenticationHandler)
            }
        }, handleError)
    }
}
