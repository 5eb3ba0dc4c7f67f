/*
 * Logs a user in from posted credentials and turns the outcome into a redirect. For password
 * credentials, login wraps the check in the username throttler; other credentials are checked
 * directly. The first authenticate walks the enabled auth modules and returns the stored details
 * from the first module that accepts the credentials. The second authenticate matches the module's
 * handler to the credential type, then resolves the handler's result into stored details through
 * the module's provider. login then sends the browser to one of three places: back to the login
 * page on failure or for a banned user, to the restore page when a password change is required, or
 * through success to the authorization endpoint with a new session.
 */
package jetbrains.jetpass.oauth.interactive

import java.net.URI
import javax.ws.rs.core.Response
import javax.ws.rs.core.UriBuilder

import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.Credentials
import jetbrains.jetpass.api.authority.module.LoginContext
import jetbrains.jetpass.auth.module.clientcert.dnq.xd.ClientCertificateAuthenticationHandler
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException
import jetbrains.jetpass.auth.module.dnq.authentication.FederatedAuthenticationHandler
import jetbrains.jetpass.auth.module.dnq.authentication.PasswordAuthenticationHandler
import jetbrains.jetpass.auth.module.dnq.authentication.ResolveResult
import jetbrains.jetpass.auth.module.dnq.authentication.ServletRequestCredentials
import jetbrains.jetpass.auth.module.dnq.authentication.UsernamePasswordCredentials
import jetbrains.jetpass.auth.module.dnq.authentication.certificate.X509CertificateCredentials
import jetbrains.jetpass.core.throttling.RateLimiter
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.authority.module.BaseAuthModuleProvider
import jetbrains.jetpass.dao.dnq.authModule.AuthModuleProviderManager
import jetbrains.jetpass.dao.dnq.throttling.throttled
import jetbrains.jetpass.oauth2.server.AuthError
import jetbrains.jetpass.oauth2.server.copyParams
import jetbrains.jetpass.service.api.FrontendURLProvider
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdInternalSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordRestoreToken
import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd

/**
 * A login through the auth modules (run as root in a transaction, see GodMode), which ends in the
 * client's authorization request.
 */
object LoginActions {
    /**
     * Supplies the user-details DAO that the provider's tryResolve needs.
     */
    private val daoContainer: JetPassDAOContainer by SpringUtils.bean("daoContainer")
    /**
     * Maps each auth module to the provider that turns a handler's UserDetails into stored
     * details.
     */
    private val providers: AuthModuleProviderManager by SpringUtils.bean()
    /**
     * Counts password attempts keyed by username; only the password branch of login goes through
     * it.
     */
    private val loginThrottler: RateLimiter<String> by SpringUtils.bean("loginThrottler")
    /**
     * Builds the restore-page URL for a user who must change the password.
     */
    private val urlProvider: FrontendURLProvider by SpringUtils.bean()

    /** Logins carry nothing more of their circumstances. */
    val loginContext = object : LoginContext {}

    /**
     * Logs in through the enabled modules that take the credentials. A password login counts its
     * failures per username and is refused while there were too many. The user gets a session and
     * goes on to the authorization endpoint; one who must change the password goes to the restore
     * page with a new code first. Failures go back to the login page.
     */
    fun login(credentials: Credentials, authUrl: AuthUrl, authParameters: Map<String, String>, rememberMe: Boolean): Response {
        // Both branches yield nullable details. An AuthenticationException from either one becomes
        // a login-page redirect carrying its code, message and params, while a plain null falls to
        // the elvis below.
        val details = try {
            if (credentials is UsernamePasswordCredentials) {
                // A null result is turned into a thrown wrong-credentials error inside the block,
                // so the throttler sees a failed attempt for this username. After the ten wrong
                // passwords in the tests, even the right password is refused.
                loginThrottler.throttled(credentials.username, XdInternalSettings.getInstance().captchaPublicKey, false) {
                    authenticate(credentials) ?: throw AuthErrors.wrongCredentials().let { AuthenticationException(it.code, it.developerMessage.orEmpty()) }
                }
            } else {
                // Federated and certificate logins skip the throttler; a null here becomes the
                // same wrong-credentials error via the elvis.
                authenticate(credentials)
            }
        } catch (e: AuthenticationException) {
            return loginFailed(AuthError(e.code, e.message, params = e.params), authParameters)
        } ?: return loginFailed(AuthErrors.wrongCredentials(), authParameters)
        val user = details.user
        // Banning is checked only after the credentials are accepted, so a wrong password never
        // reveals that a user is banned.
        if (user.banned) {
            return loginFailed(AuthErrors.userBanned(user.login), authParameters)
        }
        // No session is opened here. A new restore token is issued, and the authorization
        // parameters are copied onto the restore URL so the original request can continue once the
        // password is changed.
        if (details is XdPasswordUserDetails && details.passwordChangeRequired) {
            val token = XdPasswordRestoreToken.createToken(user, details, null, null)
            return Response.seeOther(copyParams(UriBuilder.fromUri(urlProvider.getRestoreCodeUrl(token.code)), authParameters).build()).build()
        }
        // success opens the session and sets its cookie on the redirect to the module's OAuth2
        // authorization endpoint.
        return success(details, URI.create(authUrl.oAuth2AuthEndpoint), rememberMe)
    }

    /** The stored details of the first module that knows the credentials; null when none does. */
    private fun authenticate(credentials: Credentials): XdBaseUserDetails? = XdAuthModule.all().asSequence()
        .filter { !it.disabled && it.isApplicable(credentials) }
        .filter { credentials !is ServletRequestCredentials || it.entity == credentials.authSettingModule }
        .toList()
        .firstNotNullOfOrNull { authenticate(it, credentials) }

    /**
     * Returns null whenever the handler's kind does not fit the credential type, which lets the
     * caller's firstNotNullOfOrNull move on to the next module.
     */
    private fun authenticate(module: XdAuthModule, credentials: Credentials): XdBaseUserDetails? {
        val handler = module.getAuthenticationHandler()
        val found = when {
            credentials is UsernamePasswordCredentials && handler is PasswordAuthenticationHandler<*> -> handler.authenticate(credentials)
            credentials is ServletRequestCredentials && handler is FederatedAuthenticationHandler<*> -> handler.authenticate(credentials)
            credentials is X509CertificateCredentials && handler is ClientCertificateAuthenticationHandler -> handler.authenticate(credentials)
            else -> null
        } as UserDetails? ?: return null
        // The provider is cast to take an XdAuthModule so that tryResolve can be given this
        // module.
        @Suppress("UNCHECKED_CAST")
        val provider = providers.getProvider(module) as BaseAuthModuleProvider<*, XdAuthModule>
        // The cast expects tryResolve to answer with a ResolveResult.UserDetails, whose entity is
        // then converted to the stored details.
        val resolved = provider.tryResolve(daoContainer.jetPassUserDetailsDAO, module, found, loginContext) as ResolveResult.UserDetails
        return resolved.entity.toXd()
    }
}
