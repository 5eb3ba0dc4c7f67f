/*
 * Builds the Jersey configuration of the hub's REST API. getResourceConfig lists the resource
 * classes, request filters and Jackson provider by class, then registers by instance the object
 * mapper resolver, the OAuth binder, the Spring bridge feature and two exception mappers.
 * JacksonJsonProvider looks up a ContextResolver for ObjectMapper, so JSON bodies are read and
 * written with the mapper ObjectMapperResolver holds, including the polymorphic types registered
 * there. Query errors of the filter language are turned into responses by QueryExceptionMapper.
 */
package jetbrains.hub.server.rest

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import javax.ws.rs.ext.ContextResolver
import javax.ws.rs.ext.ExceptionMapper
import jetbrains.jetpass.auth.module.core.rest.client.json.EmailuserdetailsJSON
import jetbrains.jetpass.auth.module.core.rest.client.json.LoginuserdetailsJSON
import jetbrains.jetpass.auth.module.core.rest.client.json.Md5passwordJSON
import jetbrains.jetpass.auth.module.core.rest.client.json.PlainpasswordJSON
import jetbrains.jetpass.auth.module.core.rest.client.json.ShapasswordJSON
import jetbrains.jetpass.auth.module.core.rest.client.json.CoreauthmoduleJSON
import jetbrains.jetpass.auth.module.jira.rest.client.json.JiraauthmoduleJSON
import jetbrains.jetpass.auth.module.google.rest.client.json.GoogleauthmoduleJSON
import jetbrains.jetpass.auth.module.github.rest.client.json.GithubauthmoduleJSON
import jetbrains.jetpass.auth.module.oauth2.rest.client.json.Oauth2authmoduleJSON
import jetbrains.jetpass.auth.module.openid.rest.client.json.OpenidauthmoduleJSON
import jetbrains.jetpass.auth.module.saml.rest.client.json.SamlauthmoduleJSON
import jetbrains.jetpass.auth.module.jba.rest.client.json.JbaauthmoduleJSON
import jetbrains.jetpass.auth.module.clientcert.rest.client.json.ClientcertificateauthmoduleJSON
import jetbrains.jetpass.auth.module.clientcert.rest.client.json.ClientcertificatedetailsJSON
import jetbrains.jetpass.oauth.interactive.InteractiveLoginResource
import jetbrains.jetpass.oauth.interactive.LegacyCasGithubResource
import jetbrains.jetpass.oauth.interactive.LegacyCasGoogleResource
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.query.parser.QueryExecuteException
import jetbrains.jetpass.oauth2.rest.security.OAuthResourceFilter
import jetbrains.jetpass.oauth2.server.OAuth2Resource
import jetbrains.jetpass.oauth2.server.RequestContextFilter
import jetbrains.jetpass.rest.api.AuthModuleDAOResource
import jetbrains.jetpass.rest.api.AvatarResource
import jetbrains.jetpass.rest.api.PublicSettingsResource
import jetbrains.jetpass.rest.api.RoleDAOResource
import jetbrains.jetpass.rest.api.ServiceDAOResource
import jetbrains.jetpass.rest.api.SettingsDAOResource
import jetbrains.jetpass.rest.api.UserDAOResource
import jetbrains.jetpass.rest.api.UserDetailDAOResource
import jetbrains.jetpass.rest.api.access.AccessviewResource
import jetbrains.jetpass.rest.common.TransactionalFilter
import jetbrains.jetpass.rest.common.wrapWithRestException
import jetbrains.jetpass.rest.duplicate.user.DuplicatesUsersResource
import jetbrains.jetpass.rest.filter.PermissionReduceDetectionFilter
import jetbrains.jetpass.rest.saml.SAML2IdentityProviderResource
import jetbrains.jetpass.rest.saml.SAML2Resource
import jetbrains.jetpass.rest.saml.SAML2ServiceProvidersDAOResource
import jetbrains.mps.webr.rpc.rest.provider.exception.RestExceptionMapper
import org.glassfish.jersey.server.ResourceConfig

/** The hub's REST API: its root resources, its filters and the JSON mapping. */
fun getResourceConfig(): ResourceConfig = ResourceConfig(
        UserDAOResource::class.java, SettingsDAOResource::class.java, PublicSettingsResource::class.java, RoleDAOResource::class.java, ServiceDAOResource::class.java,
        UserDetailDAOResource::class.java, AccessviewResource::class.java, DuplicatesUsersResource::class.java, AvatarResource::class.java,
        SAML2Resource::class.java, SAML2IdentityProviderResource::class.java, SAML2ServiceProvidersDAOResource::class.java,
        AuthModuleDAOResource::class.java, OAuth2Resource::class.java, InteractiveLoginResource::class.java, LegacyCasGithubResource::class.java, LegacyCasGoogleResource::class.java,
        RequestContextFilter::class.java,
        PermissionReduceDetectionFilter::class.java, OAuthResourceFilter::class.java, TransactionalFilter::class.java,
        JacksonJsonProvider::class.java
).register(ObjectMapperResolver).register(OAuthResourceFilter.binder).register(SpringBeanInjection).register(RestExceptionMapper()).register(QueryExceptionMapper)

/** A query the filter language cannot run is answered as a failed data access (400). */
object QueryExceptionMapper : ExceptionMapper<QueryExecuteException> {
    // The query error is wrapped as a DataAccessException that keeps its message and cause, and
    // the response wrapWithRestException builds for it is returned. These errors therefore take
    // the same form as other data access failures.
    override fun toResponse(exception: QueryExecuteException) = wrapWithRestException(DataAccessException(exception.message, exception)).response
}

/** The mapper the JSON provider and the resources read and write JSON with; details and passwords are read by their "type". */
object ObjectMapperResolver : ContextResolver<ObjectMapper> {
    /**
     * Unknown JSON properties are ignored instead of failing the request. The Kotlin module lets
     * Jackson build Kotlin classes through their constructors.
     */
    private val mapper = ObjectMapper().registerKotlinModule().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).apply {
        // registerSubtypes lets Jackson choose the concrete class of a polymorphic field by its
        // type id. For example, the test's user details body sends a password as
        // {"type":"PlainpasswordJSON",...}. A class not listed here cannot be chosen this way.
        registerSubtypes(LoginuserdetailsJSON::class.java, EmailuserdetailsJSON::class.java, ClientcertificatedetailsJSON::class.java, PlainpasswordJSON::class.java, ShapasswordJSON::class.java, Md5passwordJSON::class.java)
        // The login module classes are registered the same way, so a module body is read as the
        // class its type names.
        registerSubtypes(CoreauthmoduleJSON::class.java, JiraauthmoduleJSON::class.java, GoogleauthmoduleJSON::class.java, GithubauthmoduleJSON::class.java, Oauth2authmoduleJSON::class.java, OpenidauthmoduleJSON::class.java, SamlauthmoduleJSON::class.java, JbaauthmoduleJSON::class.java, ClientcertificateauthmoduleJSON::class.java)
    }

    /**
     * The same mapper is returned for any type asked, null included, so every lookup shares one
     * configuration.
     */
    override fun getContext(type: Class<*>?): ObjectMapper = mapper
}
