package jetbrains.hub.server.rest

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import javax.ws.rs.ext.ContextResolver
import jetbrains.jetpass.oauth2.rest.security.OAuthResourceFilter
import jetbrains.jetpass.rest.api.RoleDAOResource
import jetbrains.jetpass.rest.api.SettingsDAOResource
import jetbrains.jetpass.rest.api.UserDAOResource
import jetbrains.jetpass.rest.api.UserDetailDAOResource
import jetbrains.jetpass.rest.api.access.AccessviewResource
import jetbrains.jetpass.rest.common.TransactionalFilter
import jetbrains.jetpass.rest.duplicate.user.DuplicatesUsersResource
import jetbrains.jetpass.rest.filter.PermissionReduceDetectionFilter
import org.glassfish.jersey.server.ResourceConfig

/** The hub's REST API: its root resources, its filters and the JSON mapping. */
fun getResourceConfig(): ResourceConfig = ResourceConfig(
        UserDAOResource::class.java, SettingsDAOResource::class.java, RoleDAOResource::class.java,
        UserDetailDAOResource::class.java, AccessviewResource::class.java, DuplicatesUsersResource::class.java,
        PermissionReduceDetectionFilter::class.java, OAuthResourceFilter::class.java, TransactionalFilter::class.java,
        JacksonJsonProvider::class.java
).register(ObjectMapperResolver).register(OAuthResourceFilter.binder)

/** The mapper the JSON provider and the resources read and write JSON with. */
object ObjectMapperResolver : ContextResolver<ObjectMapper> {
    private val mapper = ObjectMapper().registerKotlinModule().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    override fun getContext(type: Class<*>?): ObjectMapper = mapper
}
