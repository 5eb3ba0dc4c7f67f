/*
 * Serves the plain HTML login pages by path. doGet records the request in RequestContext with the
 * context root as base URL, picks a page body from the servlet path and path info, writes it after
 * any escaped message parameters, and clears RequestContext in every case. The login page's
 * options are read from the auth modules under GodMode, and each form carries the client's
 * authorization parameters either in its action's query or as hidden fields. The verify path
 * changes the store and answers with a redirect when the code fails; any other unknown path gets
 * 404.
 */
package jetbrains.jetpass.oauth.interactive

import java.net.URI
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import javax.ws.rs.core.UriBuilder

import jetbrains.jetpass.auth.module.clientcert.dnq.xd.XdClientCertificateAuthModule
import jetbrains.jetpass.auth.module.core.dnq.ui.json.CoreAuthModuleJSON
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.dnq.ui.json.AuthModuleJSON
import jetbrains.jetpass.auth.module.dnq.ui.json.ButtonAuthModuleJSON
import jetbrains.jetpass.core.webr.async.RequestContext
import jetbrains.jetpass.oauth2.server.copyParams
import jetbrains.jetpass.oauth2.server.getAuthParameters
import jetbrains.jetpass.service.api.FrontendURLProvider
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlinx.dnq.query.any
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import org.apache.commons.lang.StringEscapeUtils.escapeHtml

/**
 * The hub's pages that the logins send a browser to (/auth/login, /auth/register, /auth/restore/{code},
 * /auth/invite/{code}, /error) in their plainest form: plain HTML forms that post to the login endpoints
 * (/api/rest/oauth2/interactive/...) with the client's authorization request they were given; each shows the
 * message code it was sent with. The verification mail's link (/verify/{code}) verifies its address here.
 * The start serves HTTPS at the address of the context parameter [HTTPS_URL], when it does.
 */
class HubPagesServlet : HttpServlet() {
    /**
     * Gives the login and register addresses that the pages link to.
     */
    private val urlProvider: FrontendURLProvider by SpringUtils.bean()

    override fun doGet(request: HttpServletRequest, response: HttpServletResponse) {
        RequestContext.setRequest(request, URI.create(request.requestURL.toString()).resolve(request.contextPath + "/").toString())
        try {
            // Joins servlet path and path info, so the same matching works whether the servlet is
            // mapped by prefix or to the exact path.
            val path = request.servletPath + request.pathInfo.orEmpty()
            val params = request.getAuthParameters()
            val rest = "${RequestContext.baseURL}api/rest/"
            val interactive = "${rest}oauth2/interactive"
            // Puts the parameters, the client's by default, into the base as its query.
            fun url(base: String, parameters: Map<String, String> = params) = copyParams(UriBuilder.fromUri(base), parameters).build().toString()
            // The last path segment; only the restore, invite and verify pages use it.
            val code = path.substringAfterLast('/')
            val body = when {
                path == "/auth/login" -> loginPage(loginFormSettings(rest, params, request.servletContext.getInitParameter(HTTPS_URL)), params)
                // The register form carries the client's parameters in its action's query, not as
                // hidden fields.
                path == "/auth/register" -> form("Register", url("$interactive/register"), params = emptyMap(),
                    fields = listOf("email", "login", "name", "password"))
                path.startsWith("/auth/restore/") -> form("A new password", url("$interactive/restore/$code"), params = emptyMap(), fields = listOf("password"))
                // The invite form's action carries only client_id, while the code and userId go as
                // hidden fields; mapOfNotNull drops any that are absent.
                path.startsWith("/auth/invite/") -> form("Accept the invitation", url("$interactive/invite", mapOfNotNull("client_id" to request.getParameter("client_id"))),
                    mapOfNotNull("code" to code, "userId" to request.getParameter("userId")), listOf("password"))
                path == "/error" -> "<h1>Error</h1>"
                // verify returns null after it has set a redirect, and then doGet returns without
                // writing a body.
                path.startsWith("/verify/") -> verify(code, response) ?: return
                else -> return response.sendError(HttpServletResponse.SC_NOT_FOUND)
            }
            // Both the user message and the developer message are shown, escaped, above the page
            // body.
            val message = listOfNotNull(request.getParameter("message"), request.getParameter("developer_message"))
                .joinToString("") { "<p>${escapeHtml(it)}</p>" }
            response.contentType = "text/html;charset=UTF-8"
            response.writer.write("<!DOCTYPE html>\n<html><head><title>Hub</title></head><body>\n$message$body</body></html>\n")
        } finally {
            RequestContext.clearRequest()
        }
    }

    /** Verifies the address that waits for the code and says so; an unknown or used code goes to the error page. */
    private fun verify(code: String, response: HttpServletResponse): String? {
        // A null address, either from verify or from the fallback lambda, takes the error path.
        val address = GodMode.eval("Email verification", { XdEmailContact.verify(code)?.email }, { null })
            ?: return fatal(AuthErrors.verificationCodeInvalid()).let { response.status = it.status; response.setHeader("Location", it.location.toString()); null }
        // Both the address and the login link are escaped.
        return "<p>The email address ${escapeHtml(address)} is verified.</p>\n<p><a href=\"${escapeHtml(urlProvider.loginUrl.toString())}\">Log in</a></p>\n"
    }

    /** What the login page offers for the client's request: the modules that are on, and where each of its forms posts to. */
    private fun loginFormSettings(rest: String, params: Map<String, String>, httpsUrl: String?): LoginFormSettingsJSON = GodMode.eval {
        // An AuthUrl rooted at the REST base string rather than at a JAX-RS request.
        // withParameters returns the object itself, so the parameters fixed here are the ones
        // used.
        val authUrl = object : AuthUrl {
            override val builder: UriBuilder get() = UriBuilder.fromUri(rest)
            override val oAuth2AuthEndpoint: String get() = copyParams(builder.path("oauth2/auth"), params).build().toASCIIString()
            override fun withParameters(parameters: Map<String, String>): AuthUrl = this
        }
        // Only enabled modules, and only descriptors that are AuthModuleJSON, reach the page.
        val modules = XdAuthModule.all().asSequence().filter { !it.disabled }.mapNotNull { it.getAuthModuleDescriptor(authUrl) as? AuthModuleJSON }.toList()
        // The first core module's descriptor decides whether the register and restore links
        // appear; with no core module both stay null.
        val core = modules.filterIsInstance<CoreAuthModuleJSON>().firstOrNull()
        fun url(base: String) = copyParams(UriBuilder.fromUri(base), params).build().toString()
        LoginFormSettingsJSON().also {
            it.passwordLoginUrl = url("${rest}oauth2/interactive/login")
            // Register links to the front-end register page, not to the endpoint.
            it.registerUrl = if (core?.register == true) url(urlProvider.registerUrl.toString()) else null
            it.restoreUrl = if (core?.restorePassword == true) url("${rest}oauth2/interactive/restore") else null
            it.modules = modules
            // The certificate link needs both the HTTPS address and at least one enabled client
            // certificate module, and it points at the HTTPS host.
            it.certificateLoginUrl = httpsUrl?.takeIf { XdClientCertificateAuthModule.query(XdClientCertificateAuthModule::disabled eq false).any() }
                ?.let { https -> url("$https/api/rest/oauth2/interactive/certificate") }
        }
    }

    private fun loginPage(settings: LoginFormSettingsJSON, params: Map<String, String>): String = buildString {
        // loginFormSettings always sets passwordLoginUrl, so !! holds. The client's parameters are
        // already in the action's query, so the form gets no hidden fields.
        append(form("Log in", settings.passwordLoginUrl!!, emptyMap(), listOf("username", "password")))
        // Each button module becomes a GET form whose hidden fields repeat the client's
        // parameters.
        settings.modules.orEmpty().filterIsInstance<ButtonAuthModuleJSON>().forEach {
            append("<form method=\"get\" action=\"${escapeHtml(it.url)}\">${hidden(params)}<button type=\"submit\">${escapeHtml(it.name)}</button></form>\n")
        }
        settings.certificateLoginUrl?.let { append("<p><a href=\"${escapeHtml(it)}\">Log in with a client certificate</a></p>\n") }
        settings.registerUrl?.let { append("<p><a href=\"${escapeHtml(it)}\">Register</a></p>\n") }
        // The restore form has no remember-me box.
        settings.restoreUrl?.let { append(form("Forgot the password?", it, emptyMap(), listOf("email"), rememberMe = false)) }
    }

    /** A form that posts the fields (a password field for "password") and the hidden parameters to the action. */
    private fun form(title: String, action: String, params: Map<String, String>, fields: List<String>, rememberMe: Boolean = true): String =
        "<h1>${escapeHtml(title)}</h1>\n<form method=\"post\" action=\"${escapeHtml(action)}\">\n${hidden(params)}" +
            fields.joinToString("") { "<p><label>$it <input type=\"${if (it == "password") "password" else "text"}\" name=\"$it\"></label></p>\n" } +
            (if (rememberMe) "<p><label><input type=\"checkbox\" name=\"rememberMe\" value=\"true\"> Remember me</label></p>\n" else "") +
            "<p><button type=\"submit\">${escapeHtml(title)}</button></p>\n</form>\n"

    /**
     * Keys and values are escaped because they come from the request.
     */
    private fun hidden(params: Map<String, String>) =
        params.entries.joinToString("") { "<input type=\"hidden\" name=\"${escapeHtml(it.key)}\" value=\"${escapeHtml(it.value)}\">\n" }

    /**
     * Drops pairs whose value is null; for example, code to c and userId to null gives {code=c}.
     */
    private fun mapOfNotNull(vararg pairs: Pair<String, String?>): Map<String, String> =
        pairs.mapNotNull { (key, value) -> value?.let { key to it } }.toMap()

    companion object {
        /** The context parameter that names the hub's address over HTTPS, where a browser logs in with a client certificate. */
        const val HTTPS_URL = "jetbrains.hub.https-url"
    }
}
