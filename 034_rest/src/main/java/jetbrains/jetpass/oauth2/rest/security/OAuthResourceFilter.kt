package jetbrains.jetpass.oauth2.rest.security

import java.lang.reflect.InvocationHandler
import java.util.Base64
import javax.annotation.Priority
import javax.ws.rs.ForbiddenException
import javax.ws.rs.NotAuthorizedException
import javax.ws.rs.Priorities
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerRequestFilter
import javax.ws.rs.container.ContainerResponseContext
import javax.ws.rs.container.ContainerResponseFilter
import javax.ws.rs.container.ResourceInfo
import javax.ws.rs.core.Context
import javax.ws.rs.core.HttpHeaders
import javax.ws.rs.ext.Provider

import com.intellij.hub.auth.oauth2.token.AccessToken
import org.glassfish.hk2.utilities.binding.AbstractBinder
import org.glassfish.jersey.server.model.Invocable
import org.glassfish.jersey.server.spi.internal.ResourceMethodInvocationHandlerProvider

import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassService
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthorityHolder
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdPublicSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdKey
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdPermanentToken
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

/**
 * Finds who calls a resource marked with @OAuth, from the request's Authorization header: an
 * access token the hub issued or a user's permanent token (Bearer), or Basic credentials of a
 * user's password login or application password (unless basic auth is disabled). A request
 * without them is refused with 401; a user who has not accepted a required end user agreement
 * with 403, unless the method ignores the consent.
 */
@Provider
@OAuth
@Priority(Priorities.AUTHENTICATION)
class OAuthResourceFilter : ContainerRequestFilter, ContainerResponseFilter {
    private val daoContainer: JetPassDAOContainer by SpringUtils.bean("daoContainer")
    private val jetPass: JetPassMainApp by SpringUtils.bean()

    @Context
    private var resourceInfo: ResourceInfo? = null

    override fun filter(requestContext: ContainerRequestContext) {
        // Clear first, before anything can throw. A pooled thread may still hold the caller of an
        // earlier request, and a refused request must not run as that caller.
        holderOfThread.remove()
        val authorization = requestContext.getHeaderString(HttpHeaders.AUTHORIZATION)
            ?: throw NotAuthorizedException("Authorization is required", "Bearer")
        // "Bearer abc" gives ("Bearer", "abc"). "Basic" alone gives ("Basic", ""). Extra spaces
        // around the credentials are trimmed, so "Bearer  abc" still gives "abc".
        val (scheme, credentials) = authorization.trim().split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" }.trim() }
        // The entities are read and wrapped inside one read-only transaction. Only the wrapped
        // holder leaves it.
        val holder = legacyTransactional(readonly = true) {
            val xdHolder = when {
                scheme.equals("Bearer", ignoreCase = true) -> bearerHolder(credentials)
                // With basic auth disabled, a Basic header falls to null and gets the 401 below,
                // as does any other scheme.
                scheme.equals("Basic", ignoreCase = true) && !jetPass.auth.isBasicAuthDisabled -> basicUser(credentials)
                else -> null
            } ?: throw NotAuthorizedException("Invalid credentials", "Bearer")
            // Only an XdUser is checked against the agreement. Services and other holder kinds
            // pass.
            if (xdHolder is XdUser && !ignoresEUConsent() && !xdHolder.hasAcceptedRequiredAgreement()) {
                throw ForbiddenException("The end user agreement is not accepted")
            }
            // bearerHolder and basicUser return only a base user or a service, so the cast holds.
            when (xdHolder) {
                is XdBaseUser -> daoContainer.jetPassUserDAO.wrapEntity(xdHolder)
                else -> JetPassService(xdHolder as XdService, daoContainer)
            }
        }
        // The caller is set only after every check has passed.
        holderOfThread.set(SecurityContext(holder))
    }

    override fun filter(requestContext: ContainerRequestContext, responseContext: ContainerResponseContext) {
        holderOfThread.remove()
    }

    private fun ignoresEUConsent(): Boolean {
        val info = resourceInfo ?: return false
        // The method's annotation wins over the class's. A method without its own @OAuth takes the
        // class's flag.
        val annotation = info.resourceMethod?.getAnnotation(OAuth::class.java) ?: info.resourceClass?.getAnnotation(OAuth::class.java)
        return annotation?.ignoreEUConsent ?: false
    }

    /**
     * The user of a valid, unexpired access token signed by one of the hub's keys; the client
     * service when the token acts for no user. Else the user of a permanent token of the secret.
     */
    private fun bearerHolder(token: String): XdAuthorityHolder? {
        // A string that does not decode as an access token is tried as a permanent token. The
        // token of a banned user gives null.
        val accessToken = try { AccessToken.decode(token) } catch (e: RuntimeException) { return XdPermanentToken.find(token)?.user?.takeUnless { it.banned } }
        val key = XdKey.query(XdKey::version eq accessToken.keyVersion).firstOrNull() ?: return null
        // A ttl of zero or less is refused. A verify that throws counts as a failed signature.
        if (accessToken.ttlSeconds <= 0 || !runCatching { key.verify(accessToken.data.bytes, accessToken.signature) }.getOrDefault(false)) return null
        // A token acting for no user stands for its client service.
        val userUUID = accessToken.data.userUUID ?: return XdService.resolve(accessToken.data.clientUUID)
        return XdBaseUser.resolve(userUUID)?.takeUnless { it.banned }
    }

    private fun basicUser(credentials: String): XdUser? {
        // Text that is not Base64 gives null, and so a 401.
        val decoded = try { String(Base64.getDecoder().decode(credentials), Charsets.UTF_8) } catch (e: IllegalArgumentException) { return null }
        // The login ends at the first colon: "ann:pa:ss" gives login "ann" and password "pa:ss".
        // Text with no colon gives an empty password.
        val login = decoded.substringBefore(':')
        val password = decoded.substringAfter(':', "")
        // The password login is tried first. Then an application password of the user with the
        // trimmed login is tried, unless that user is banned.
        return XdPasswordUserDetails.login(login, password, null)?.user
            ?: XdUser.query(XdBaseUser::login eq login.trim()).firstOrNull()
                ?.takeIf { user -> !user.banned && user.applicationPasswords.asSequence().any { it.matches(password) } }
    }

    private fun XdUser.hasAcceptedRequiredAgreement(): Boolean {
        val agreement = XdPublicSettings.instance.endUserAgreement
        // When the agreement is off, or not required for REST, every user passes.
        if (!agreement.enabled || !agreement.requiredForREST) return true
        val consent = endUserAgreementConsent ?: return false
        // Only the major version counts. A consent at version 2 against agreement version 3 fails,
        // whatever the minor versions are.
        return consent.isAccepted && consent.majorVersion >= agreement.majorVersion
    }

    /** The caller of the current request. */
    class SecurityContext(val authorityHolder: AuthorityHolder)

    /**
     * Runs each resource method as the caller the filter found, so the DAO layer checks its
     * permissions; register [binder] with the resource config.
     */
    class RunAsCaller : ResourceMethodInvocationHandlerProvider {
        private val hubPrincipalManager: HubPrincipalManager by SpringUtils.bean()

        override fun create(method: Invocable): InvocationHandler = InvocationHandler { target, m, args ->
            val holder = securityContext?.authorityHolder
            try {
                if (holder == null) {
                    m.invoke(target, *(args ?: emptyArray()))
                } else {
                    hubPrincipalManager.runAs(holder) { m.invoke(target, *(args ?: emptyArray())) }
                }
            } finally {
                // a method that fails skips the response filters; the caller must not stay on the thread
                holderOfThread.remove()
            }
        }
    }

    companion object {
        /**
         * Set by the request filter, and cleared by both the response filter and RunAsCaller.
         */
        private val holderOfThread = ThreadLocal<SecurityContext?>()

        /** The caller of the request this thread serves; null outside an @OAuth request. */
        val securityContext: SecurityContext?
            get() = holderOfThread.get()

        /** Binds [RunAsCaller] in Jersey's injection. */
        val binder: AbstractBinder = object : AbstractBinder() {
            override fun configure() {
                bind(RunAsCaller::class.java).to(ResourceMethodInvocationHandlerProvider::class.java)
            }
        }
    }
}
