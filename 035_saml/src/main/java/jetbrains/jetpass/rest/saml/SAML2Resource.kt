/*
 * Acts as a SAML 2.0 identity provider by bridging incoming SAML authn and logout requests to the
 * hub's OAuth 2.0 code flow. A decoded and validated request is put into a one-time store, and its
 * state key travels through an OAuth authorization redirect. The OAuth callback looks the request
 * up again by that state. For login, the callback resolves the authorization code to a user and
 * returns an HTML page that posts a SAML response with user attributes to the requester. Both
 * request stores live in this singleton, so each callback must reach the same instance that stored
 * the request. Every endpoint except metadata runs inside handleErrors, which turns any exception
 * into an error redirect.
 */
package jetbrains.jetpass.rest.saml

import com.intellij.hub.auth.request.AuthRequestParameter
import com.intellij.hub.core.ErrorImpl
import java.net.URI
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import javax.ws.rs.FormParam
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.core.UriInfo
import jetbrains.jetpass.api.APIVersion
import jetbrains.jetpass.client.hub.HubClient
import jetbrains.jetpass.core.store.OneTimeStore
import jetbrains.jetpass.dao.dnq.api.APIInvocationContext
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.oauth2.server.AuthorizationCode
import jetbrains.jetpass.oauth2.server.getRedirectURL
import jetbrains.jetpass.rest.saml.html.SAMLHTMLResponse
import jetbrains.jetpass.rest.saml.html.noCache
import jetbrains.jetpass.saml.HubSAMLException
import jetbrains.jetpass.saml.SAMLAuthnRequest
import jetbrains.jetpass.saml.SAMLAuthnResponse
import jetbrains.jetpass.saml.SAMLLogoutRequest
import jetbrains.jetpass.saml.SAMLLogoutResponse
import jetbrains.jetpass.saml.SAMLPostRequestDecoder
import jetbrains.jetpass.saml.SAMLPostResponseEncoder
import jetbrains.jetpass.saml.SAMLRedirectRequestDecoder
import jetbrains.jetpass.saml.SAMLResponseWriter
import jetbrains.jetpass.saml.api.IdentityProviderMetadata
import jetbrains.jetpass.saml.api.dao.IdentityProviderMetadataDAO
import jetbrains.jetpass.saml.api.dao.ServiceProviderMetadataDAO
import jetbrains.jetpass.saml.response.IDPMetadataBuilder
import jetbrains.jetpass.saml.response.KeyStoreDataExt
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdRootService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import mu.KLogging

@Singleton
@Path("/saml2")
class SAML2Resource {
    @Inject lateinit var idpDAO: IdentityProviderMetadataDAO

    @Inject lateinit var serviceProviderMetadataDAO: ServiceProviderMetadataDAO

    @Inject lateinit var hubPrincipalManager: HubPrincipalManager

    /**
     * Holds the codes that the OAuth flow issues; processAuthnCodeResponse resolves the code from
     * the callback here to find the signed-in user.
     */
    @Inject
    @field:Named("authorizationCodeStore")
    lateinit var authorizationCodeStore: OneTimeStore<AuthorizationCode>

    /**
     * One builder is shared by all calls to getClient, which builds a client for the current
     * request's base URI.
     */
    private val clientBuilder = HubClient.builder()

    /**
     * put returns the state key that is sent as the OAuth state; a callback whose state has no
     * entry here fails with stateMismatch.
     */
    val authnRequestStore = OneTimeStore<SAMLAuthnRequest>()
    val logoutRequestStore = OneTimeStore<SAMLLogoutRequest>()

    /**
     * Resolved through the SpringUtils.bean delegate rather than injection; only
     * processAuthnCodeResponse uses it, to wrap the user entity.
     */
    val daoContainer: JetPassDAOContainer by SpringUtils.bean()

    /**
     * Read from the DAO on every access, so each use sees the current metadata.
     */
    internal val identityProviderMetadata: IdentityProviderMetadata
        get() = idpDAO.get()

    /**
     * The service is read as root, and a missing service or service id throws. The same id serves
     * as both the OAuth client id and the scope.
     */
    private val serviceID: String get() = hubPrincipalManager.runAsRoot {
        identityProviderMetadata.service?.id
    } ?: throw IllegalStateException("ID of the service associated with SAML 2.0 identity provider is null")

    @GET
    @Produces(MediaType.TEXT_HTML)
    fun redirectBinding(@QueryParam("SAMLRequest") samlRequest: String?, @QueryParam("RelayState") relayState: String?, @Context uriInfo: UriInfo): Response {
        logger.debug { "Received authn request. urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect: request=$samlRequest; relayState=$relayState" }
        return handleErrors {
            // A missing parameter is thrown, not returned, so handleErrors turns it into an error
            // redirect.
            if (samlRequest == null) throw HubSAMLException.missingSAMLRequestParameter()

            // A reader is built for each request so that it validates against the identity
            // provider metadata current at that moment.
            val samlExchange = SAMLRequestReaderImpl(identityProviderMetadata, serviceProviderMetadataDAO, hubPrincipalManager)
            val decoder = SAMLRedirectRequestDecoder(samlRequest)
            // The relay state is kept with the request so that processAuthnCodeResponse can hand
            // it back on the final HTML page.
            val req = samlExchange.readAuthnRequest(decoder.decode(), relayState)
            redirectToLogin(uriInfo, req)
        }
    }

    @POST
    @Produces(MediaType.TEXT_HTML)
    fun postBinding(@FormParam("SAMLRequest") samlRequest: String?, @FormParam("RelayState") relayState: String?, @Context uriInfo: UriInfo): Response {
        logger.debug { "Received authn request. urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST: request=$samlRequest; relayState=$relayState" }
        return handleErrors {
            if (samlRequest == null) throw HubSAMLException.missingSAMLRequestParameter()
            val samlExchange = SAMLRequestReaderImpl(identityProviderMetadata, serviceProviderMetadataDAO, hubPrincipalManager)
            // Same flow as redirectBinding; only the decoder differs for the form-posted encoding.
            val decoder = SAMLPostRequestDecoder(samlRequest)
            val request = samlExchange.readAuthnRequest(decoder.decode(), relayState)
            redirectToLogin(uriInfo, request)
        }
    }

    @GET
    @Path("/metadata")
    @Produces(MediaType.APPLICATION_XML)
    fun getMetadata(@Context uriInfo: UriInfo): Response {
        // The first two URIs are both /saml2, where redirectBinding (GET) and postBinding (POST)
        // listen. The third is /saml2/logout, derived from the @Path of redirectLogoutBinding.
        val builder = IDPMetadataBuilder(
            identityProviderMetadata,
            uriInfo.baseUriBuilder.path(SAML2Resource::class).build(),
            uriInfo.baseUriBuilder.path(SAML2Resource::class).build(),
            uriInfo.baseUriBuilder.path(SAML2Resource::class.java).path(SAML2Resource::class.java, SAML2Resource::redirectLogoutBinding.name).build()
        )
        // The signing key is read as root, as for the responses it signs.
        return Response.ok(hubPrincipalManager.runAsRoot { builder.build() }, MediaType.APPLICATION_XML_TYPE).build()
    }

    @GET
    @Path("/logout")
    @Produces(MediaType.TEXT_HTML)
    fun redirectLogoutBinding(@QueryParam("SAMLRequest") samlRequest: String?, @QueryParam("return_to") returnTo: String?, @Context uriInfo: UriInfo): Response {
        logger.debug { "Received logout request. urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect: request=$samlRequest" }
        return handleErrors {
            // A missing SAMLRequest, or a reader result of null, falls back to
            // SAMLLogoutRequest.UNIDENTIFIED instead of failing.
            val request = if (samlRequest != null) {
                val samlExchange = SAMLRequestReaderImpl(identityProviderMetadata, serviceProviderMetadataDAO, hubPrincipalManager)
                val decoder = SAMLRedirectRequestDecoder(samlRequest)
                samlExchange.readLogoutRequest(decoder.decode(), returnTo) ?: SAMLLogoutRequest.UNIDENTIFIED
            } else SAMLLogoutRequest.UNIDENTIFIED
            // Only a request with a nameId goes through the OAuth silent-logout round trip;
            // otherwise the browser goes straight to the service home.
            if (request.nameId != null) redirectToLogout(uriInfo, request)
            else redirectToServiceHome()
        }
    }

    private fun redirectToServiceHome(): Response {
        // Every caller runs inside handleErrors, so an undefined home URL ends as an error
        // redirect instead of a failed response.
        val homeURL = legacyTransactional { XdRootService.getInstance().hostService.homeUrl ?: throw NullPointerException("Home URL is undefined") }
        return Response.seeOther(URI.create(homeURL)).build()
    }

    @GET
    @Path("/oauth")
    @Produces(MediaType.TEXT_HTML)
    fun oauth(@QueryParam("code") code: String?, @QueryParam("state") state: String, @QueryParam("error") error: String?, @QueryParam("error_description") description: String?): Response {
        return handleErrors {
            // Without a code the callback is treated as an OAuth error, and error and description
            // are passed on even when they are null.
            if (code != null) {
                logger.debug { "Received code: $code and state: $state" }
                processAuthnCodeResponse(code, state)
            } else throw HubSAMLException.oauthError(error, description)
        }
    }

    @GET
    @Path("/logout/oauth")
    @Produces(MediaType.TEXT_HTML)
    fun oauthLogout(@QueryParam("state") state: String, @QueryParam("error") error: String?, @QueryParam("error_description") description: String?): Response {
        return handleErrors {
            // Logout needs no code; only the presence of an error decides between failure and
            // finishing the logout.
            if (error == null) processLogoutCodeResponse(state)
            else throw HubSAMLException.oauthError(error, description)
        }
    }

    private fun redirectToLogin(uriInfo: UriInfo, req: SAMLAuthnRequest): Response {
        // The stored request is the only link between this redirect and the later oauth callback,
        // via the state key.
        val state = authnRequestStore.put(req)
        val serviceID = serviceID
        // The callback URI is /saml2/oauth, built from the @Path of the oauth method.
        val codeFlow = getClient(uriInfo).oAuthClient.codeFlow()
            .clientId(serviceID)
            .credentials(AuthRequestParameter.RequestCredentials.DEFAULT)
            .redirectUri(uriInfo.baseUriBuilder.path(SAML2Resource::class.java).path(SAML2Resource::class.java, SAML2Resource::oauth.name).build())
            .scope(serviceID)
            .state(state)
            .build()
        // The 303 redirect gets noCache.
        return Response.seeOther(codeFlow.authUri).noCache().build()
    }

    private fun redirectToLogout(uriInfo: UriInfo, req: SAMLLogoutRequest): Response {
        val state = logoutRequestStore.put(req)
        val serviceID = serviceID
        // SILENT_LOGOUT credentials are used here, and the callback goes to /saml2/logout/oauth.
        val codeFlow = getClient(uriInfo).oAuthClient.codeFlow()
            .clientId(serviceID)
            .credentials(AuthRequestParameter.RequestCredentials.SILENT_LOGOUT)
            .redirectUri(uriInfo.baseUriBuilder.path(SAML2Resource::class.java).path(SAML2Resource::class.java, SAML2Resource::oauthLogout.name).build())
            .scope(serviceID)
            .state(state)
            .build()
        return Response.seeOther(codeFlow.authUri).noCache().build()
    }

    /**
     * A HubSAMLException converts itself to an error. Any other exception becomes a 500 error
     * whose message falls back to the class name. For example, a NullPointerException with no
     * message gets the message java.lang.NullPointerException. Either way the browser is
     * redirected with a 303 to the error URL for serviceID.
     */
    private fun handleErrors(fn: () -> Response): Response {
        return try {
            fn.invoke()
        } catch (e: Exception) {
            val error = if (e is HubSAMLException) e.toError()
            else ErrorImpl(
                name = e.javaClass.name,
                statusCode = Response.Status.INTERNAL_SERVER_ERROR.statusCode,
                message = e.message ?: e.javaClass.name
            )
            Response.seeOther(error.getRedirectURL(serviceID)).build()
        }
    }

    internal fun processAuthnCodeResponse(code: String, state: String): Response {
        // The state is checked before the code, so an unknown state fails with stateMismatch even
        // when the code is valid.
        val samlRequest = authnRequestStore[state] ?: throw HubSAMLException.stateMismatch()
        logger.debug { "State holder found for state: $state, SAML authn request: $samlRequest" }
        val authCode = authorizationCodeStore[code] ?: throw HubSAMLException.unresolvedOAuthCode()
        // The email must exist and be verified. A user that is not an XdUser has no email contact
        // here and fails with emailRequired.
        val email = legacyTransactional {
            val emailContact = (authCode.user as? XdUser)?.profile?.email
            val login = authCode.user.login
            val address = emailContact?.email ?: throw HubSAMLException.emailRequired(login)
            if (!emailContact.verified) throw HubSAMLException.emailUnverified(login)
            address
        }
        // Each pair maps an attribute name chosen by the request to its values. A null visibleName
        // yields an empty list rather than a missing attribute.
        val attributes = legacyTransactional {
            val user = daoContainer.jetPassUserDAO.wrapEntity(authCode.user)
            sequenceOf(
                samlRequest.loginAttributeName to listOf(authCode.user.login),
                samlRequest.fullNameAttributeName to listOfNotNull(authCode.user.visibleName),
                samlRequest.emailAttributeName to listOf(email),
                samlRequest.groupsAttributeName to hubPrincipalManager.runAs(user) {
                    // group names are read with the latest API version, the previous one is restored afterwards
                    val savedAPIVersion = APIInvocationContext.apiVersion
                    APIInvocationContext.apiVersion = APIVersion.LATEST
                    try {
                        user.transitiveGroups.map { it.name }.toList()
                    } finally {
                        APIInvocationContext.apiVersion = savedAPIVersion
                    }
                }
            ).mapNotNull { (name, values) -> if (name != null) name to values else null }.toMap()
        }
        // The issuer is required; a missing entity id throws here, before any response is built.
        val responseIssuer = identityProviderMetadata.entityId ?: throw NullPointerException("Entity ID of SAML identity provider is empty")
        val samlResponse = SAMLAuthnResponse(email, responseIssuer, attributes = attributes)
        // The credential is null when the metadata has no keystore data, and it is passed on to
        // the writer as is.
        val credential = hubPrincipalManager.runAsRoot {
            identityProviderMetadata.keyStore?.data?.let { KeyStoreDataExt(it).credential }
        }
        // Any failure while writing or encoding is rethrown as cantBuildResponse so that
        // handleErrors reports it as a SAML error.
        val encodedResponse = try {
            val samlResponseWriter = SAMLResponseWriter()
            val stringResponse = samlResponseWriter.writeAuthnResponse(samlRequest, samlResponse, credential)
            val encoder = SAMLPostResponseEncoder(stringResponse)
            encoder.encode()
        } catch (e: Exception) { // catching Exception is OK here - we just want to signal parent method about any failure on SAML response encoding stage
            throw HubSAMLException.cantBuildResponse(e)
        }
        // The page delivers the encoded response and the relay state to the request's ACS URL.
        return SAMLHTMLResponse().build(samlRequest.acsUrl, encodedResponse, samlRequest.relayState)
    }

    private fun processLogoutCodeResponse(state: String): Response {
        val samlRequest = logoutRequestStore[state] ?: throw HubSAMLException.stateMismatch()
        logger.debug { "State holder found for state: $state, SAML logout request: $samlRequest" }

        val responseIssuer = identityProviderMetadata.entityId ?: throw NullPointerException("Entity ID of SAML identity provider is empty")
        // Only a requester that accepts a logout response gets a posted SAML response. Otherwise
        // the browser is sent to returnTo, or to the service home when returnTo is null or empty.
        return if (samlRequest.acceptsLogoutResponse) {
            val samlResponse = SAMLLogoutResponse(responseIssuer)
            val credential = hubPrincipalManager.runAsRoot {
                identityProviderMetadata.keyStore?.data?.let { KeyStoreDataExt(it).credential }
            }
            val response = try {
                val samlResponseWriter = SAMLResponseWriter()
                val stringResponse = samlResponseWriter.writeLogoutResponse(samlRequest, samlResponse, credential)
                val encoder = SAMLPostResponseEncoder(stringResponse)
                encoder.encode()
            } catch (e: Exception) { // catching Exception is OK here - we just want to signal parent method about any failure on SAML response encoding stage
                throw HubSAMLException.cantBuildResponse(e)
            }
            // Unlike the login page, this one carries no relay state.
            SAMLHTMLResponse().build(samlRequest.acsUrl, response)
        } else {
            if (samlRequest.returnTo.isNullOrEmpty()) redirectToServiceHome()
            else Response.seeOther(URI.create(samlRequest.returnTo)).build()
        }
    }

    private fun getClient(uriInfo: UriInfo) : HubClient {
        // The REST suffix is stripped to get the hub root. A base ending in /hub/api/rest becomes
        // …/hub. A base ending in /hub/api/rest/ matches only the second suffix and becomes
        // …/hub/.
        val s = uriInfo.baseUri.toASCIIString()
        return clientBuilder.build(s.removeSuffix("/api/rest").removeSuffix("api/rest/"))
    }

    /**
     * The companion provides the logger used by the debug calls.
     */
    companion object : KLogging()
}
