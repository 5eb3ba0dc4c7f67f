/*
 * Holds the JAX-RS endpoints that the plain login pages post to. Each endpoint reads the client's
 * authorization parameters from the request and runs its work in GodMode.eval; most also pass a
 * fallback that turns a failure into a redirect back to the login or register page with the error.
 * Successful logins and registrations go on to the oauth2/auth address built from AuthUrlInfo with
 * those same parameters. Federated starts and returns are handed to FederatedAuthenticationUtil,
 * and invitations go to a subresource.
 */
package jetbrains.jetpass.oauth.interactive

import java.net.URI
import java.security.cert.X509Certificate
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletRequestWrapper
import javax.ws.rs.Consumes
import javax.ws.rs.BeanParam
import javax.ws.rs.DefaultValue
import javax.ws.rs.FormParam
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.MultivaluedMap
import javax.ws.rs.core.Response
import javax.ws.rs.core.UriBuilder

import jetbrains.jetpass.auth.module.core.dnq.xd.XdCoreAuthModule
import jetbrains.jetpass.auth.module.dnq.authentication.UsernamePasswordCredentials
import jetbrains.jetpass.auth.module.dnq.authentication.certificate.X509CertificateCredentials
import jetbrains.jetpass.auth.module.dnq.authentication.certificate.X509ClientCertificate
import jetbrains.jetpass.notification.NotificationService
import jetbrains.jetpass.oauth2.server.copyParams
import jetbrains.jetpass.oauth2.server.getAuthParameters
import jetbrains.jetpass.oauth2.server.q
import jetbrains.jetpass.service.api.FrontendURLProvider
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.asFMUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordRestoreToken
import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.query.asSequence

/**
 * What the login pages post to: a login with a username and password, a registration, a password
 * restore, a federated login's start and return, and an invitation's acceptance. The client's
 * authorization request comes along as query parameters; the end is that request with the new
 * session's SSO cookie, a failure goes back to the page with its message.
 */
@Path("/oauth2/interactive")
class InteractiveLoginResource {
    private val urlProvider: FrontendURLProvider by SpringUtils.bean()
    /**
     * Looked up by the bean name notificationService; password restore mails go through it.
     */
    private val notificationService: NotificationService by SpringUtils.bean("notificationService")

    @POST
    @Path("/login")
    fun login(
        @FormParam("username") username: String,
        @FormParam("password") password: String,
        @FormParam("rememberMe") rememberMe: Boolean,
        @Context request: HttpServletRequest,
        @BeanParam authUrl: AuthUrlInfo
    ): Response {
        // The parameters are read before eval so that the fallback can send them back to the page.
        val params = request.getAuthParameters()
        return GodMode.eval("Login of [$username]", {
            // client_id also goes into the credentials, and the AuthUrl is bound to the
            // parameters, so the login ends at this client's authorization request.
            LoginActions.login(UsernamePasswordCredentials(username, password, params["client_id"]), authUrl.withParameters(params), params, rememberMe)
        }, { loginFailed(it, params) })
    }

    @POST
    @Path("/register")
    fun register(
        @FormParam("email") email: String,
        @FormParam("login") login: String?,
        @FormParam("name") name: String?,
        @FormParam("password") password: String,
        @FormParam("rememberMe") rememberMe: Boolean,
        @Context request: HttpServletRequest,
        @BeanParam authUrl: AuthUrlInfo
    ): Response {
        val params = request.getAuthParameters()
        return GodMode.eval("Registration of [$email]", {
            // Checked inside eval so that the refusal returns to the register page with its error.
            if (XdCoreAuthModule.instance.isRegistrationDisabled()) {
                failed(AuthErrors.registrationDisabled(), urlProvider.registerUrl, params)
            } else {
                val details = XdUser.register(name, email, login, password, LoginActions.loginContext)
                // The new user is logged in at once: success ends at the client's oauth2/auth
                // address.
                success(details, URI.create(authUrl.withParameters(params).oAuth2AuthEndpoint), rememberMe)
            }
        }, { failed(it, urlProvider.registerUrl, params) })
    }

    /** Mails a restore code to the user of the address; the answer is the same when there is none. */
    @POST
    @Path("/restore")
    fun requestRestore(@FormParam("email") email: String, @Context request: HttpServletRequest): Response {
        val params = request.getAuthParameters()
        return GodMode.eval("Password restore for [$email]", {
            val module = XdCoreAuthModule.instance
            // A disabled core module also turns restore off.
            if (module.disabled || !module.passwordRestoreEnabled) {
                loginFailed(AuthErrors.passwordRestoreDisabled(), params)
            } else {
                // Scans all password user details for the first email equal to the trimmed input,
                // ignoring case; when none matches, the let block is skipped and no mail goes out.
                XdPasswordUserDetails.all().asSequence().firstOrNull { it.email?.email.equals(email.trim(), ignoreCase = true) }?.let { details ->
                    val code = XdPasswordRestoreToken.createToken(details.user, details, details.email?.email, null).code
                    // The restore link keeps the client's parameters, so the restore page can pass
                    // them on.
                    val url = copyParams(UriBuilder.fromUri(urlProvider.getRestoreCodeUrl(code)), params).build()
                    notificationService.sendEmail(details.user.asFMUser(details.email?.email), "Password restore",
                        "To set a new password, open <a href=\"$url\">$url</a>", null)
                }
                // Redirects back to the login page with the message code
                // auth-password-restore-sent.
                Response.seeOther(copyParams(UriBuilder.fromUri(urlProvider.loginUrl), params).q("message", "auth-password-restore-sent").build()).build()
            }
        }, { loginFailed(it, params) })
    }

    /** Sets the password of the restore code's login and logs it in. */
    @POST
    @Path("/restore/{code}")
    fun restore(
        @PathParam("code") code: String,
        @FormParam("password") password: String,
        @FormParam("rememberMe") rememberMe: Boolean,
        @Context request: HttpServletRequest,
        @BeanParam authUrl: AuthUrlInfo
    ): Response {
        val params = request.getAuthParameters()
        // Unlike the other endpoints, this eval is given the restore page's address and the
        // request instead of a fallback lambda.
        return GodMode.eval("Password restore", urlProvider.getRestoreCodeUrl(code), request) {
            // Sets the new password through the code's token and gives the details that success
            // then logs in.
            val details = XdPasswordRestoreToken.findToken(code).restorePassword(password)
            success(details, URI.create(authUrl.withParameters(params).oAuth2AuthEndpoint), rememberMe)
        }
    }

    /** A login with the client certificate the browser presented (the start asks for one where it serves HTTPS). */
    @GET
    @Path("/certificate")
    fun certificate(@QueryParam("rememberMe") rememberMe: Boolean, @Context request: HttpServletRequest, @BeanParam authUrl: AuthUrlInfo): Response {
        val params = request.getAuthParameters()
        // Reads the certificate chain from the servlet container's standard request attribute;
        // when no certificate was presented, the chain is empty.
        val chain = (request.getAttribute("javax.servlet.request.X509Certificate") as Array<*>?).orEmpty().map { X509ClientCertificate(it as X509Certificate) }
        return GodMode.eval("Client certificate login", {
            LoginActions.login(X509CertificateCredentials(chain, LoginActions.loginContext), authUrl.withParameters(params), params, rememberMe)
        }, { loginFailed(it, params) })
    }

    @GET
    @Path("/federated/{module}/start")
    fun startFederated(
        @PathParam("module") module: String,
        @QueryParam("rememberMe") rememberMe: Boolean,
        @QueryParam("proxy") @DefaultValue("false") proxy: Boolean,
        @Context request: HttpServletRequest,
        @BeanParam authUrl: AuthUrlInfo
    ): Response = FederatedAuthenticationUtil.startFederatedAuthentication(module, request, authUrl, rememberMe, proxy)

    @GET
    @Path("/federated/{module}/land")
    fun landFederated(
        @PathParam("module") module: String,
        @Context request: HttpServletRequest,
        @BeanParam authUrl: AuthUrlInfo
    ): Response = FederatedAuthenticationUtil.landFederatedAuthentication(module, request, authUrl)

    /**
     * The same return, for a provider that posts its answer (a SAML identity provider's HTTP-POST binding);
     * the REST layer reads the posted form, so the module gets the request with the form's parameters.
     */
    @POST
    @Path("/federated/{module}/land")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    fun landFederatedPost(
        @PathParam("module") module: String,
        form: MultivaluedMap<String, String>,
        @Context request: HttpServletRequest,
        @BeanParam authUrl: AuthUrlInfo
    ): Response = FederatedAuthenticationUtil.landFederatedAuthentication(module, object : HttpServletRequestWrapper(request) {
        // A posted form value wins over the request's own parameter of the same name.
        override fun getParameter(name: String): String? = form.getFirst(name) ?: super.getParameter(name)
        // Map plus keeps the right side for equal keys, so form entries replace same-named request
        // parameters.
        override fun getParameterMap(): Map<String, Array<String>> = super.getParameterMap() + form.mapValues { it.value.toTypedArray() }
    }, authUrl)

    /**
     * There is no HTTP method here, so JAX-RS routes /invite requests on to the returned
     * InviteSubresource.
     */
    @Path("/invite")
    fun invite() = InviteSubresource()
}
