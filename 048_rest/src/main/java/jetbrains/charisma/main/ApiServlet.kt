package jetbrains.charisma.main

import javax.servlet.ServletRequest
import javax.servlet.ServletResponse
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.Path
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerResponseContext
import javax.ws.rs.container.ContainerResponseFilter
import javax.ws.rs.core.MediaType
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.gap.resource.pojo.CustomTypeResolverHeaderFilter
import jetbrains.gap.resource.pojo.CustomTypeResolverHeaderWriterInterceptor
import jetbrains.gap.resource.pojo.EntityTypeResolver
import jetbrains.gap.resource.pojo.GAPSerializationCancellationPolicyFeature
import jetbrains.gap.resource.pojo.registerGap
import jetbrains.mps.webr.rpc.rest.provider.exception.RestExceptionMapper
import jetbrains.mps.webr.rpc.rest.servlet.RestServlet
import jetbrains.youtrack.gaprest.filters.GapRequestFilter
import org.glassfish.jersey.server.ResourceConfig
import org.glassfish.jersey.servlet.ServletContainer
import org.springframework.context.ApplicationContext

/**
 * The tracker's newer REST API (/api): the JAX-RS resources among the Spring beans of the [packages], answered in
 * JSON with the properties that `fields=` asks for. Each request runs in one session of the store: its changes are
 * flushed once the resource answered with success (a refusal of the store's constraints answers instead), the
 * answer is written in the session, and the session ends with the request.
 */
class ApiServlet(context: ApplicationContext, private val store: () -> TransientEntityStore, private val hook: RestServlet.RequestHook?,
                 packages: List<String>) : ServletContainer(config(context, store, packages)) {

    override fun service(request: ServletRequest, response: ServletResponse) {
        val s = store()
        // A session already open on the thread is reused. Otherwise one is opened for this
        // request.
        if (s.threadSession == null) s.beginSession()
        try {
            // This runs inside the try, so after() and the commit run even when before() throws.
            hook?.before(request as HttpServletRequest)
            super.service(request, response)
        } finally {
            try {
                hook?.after()
            } finally {
                // This runs after after(), even when it throws. Only a session still open is
                // committed.
                s.threadSession?.let { if (it.isOpened) it.commit() }
            }
        }
    }

    /** Flushes the request's changes when the resource answered with success; drops them otherwise. */
    class FlushFilter(private val store: () -> TransientEntityStore) : ContainerResponseFilter {
        override fun filter(request: ContainerRequestContext, response: ContainerResponseContext) {
            val session = store().threadSession ?: return
            if (!session.isOpened) return
            // Any status of 400 or more drops the request's changes.
            if (response.status >= 400) {
                session.revert()
                return
            }
            try {
                // The flush happens here, before the body is written, so a refusal from the store
                // can still replace the status and the body.
                session.flush()
            } catch (e: RuntimeException) {
                session.revert()
                // The status comes from the exception mapper. The body is the message, or the
                // class name when the message is null, as plain text.
                response.status = RestExceptionMapper.statusOf(e).statusCode
                response.setEntity(e.message ?: e.javaClass.simpleName, emptyArray(), MediaType.TEXT_PLAIN_TYPE)
            }
        }
    }

    companion object {
        private fun config(context: ApplicationContext, store: () -> TransientEntityStore, packages: List<String>): ResourceConfig {
            EntityTypeResolver.scanClasspath()
            val resources = context.getBeansWithAnnotation(Path::class.java).values
                    .filter { bean -> packages.any { bean.javaClass.name.startsWith("$it.") } }
            return ResourceConfig().registerGap().apply {
                // The resources are registered as instances, so Jersey serves the Spring beans
                // instead of making its own.
                registerInstances(*resources.toTypedArray())
                register(GAPSerializationCancellationPolicyFeature::class.java)
                register(CustomTypeResolverHeaderFilter::class.java)
                register(CustomTypeResolverHeaderWriterInterceptor::class.java)
                register(GapRequestFilter::class.java)
                register(RestExceptionMapper::class.java)
                // One filter serves every request and reads the thread's session through the
                // provider.
                register(FlushFilter(store))
            }
        }
    }
}
