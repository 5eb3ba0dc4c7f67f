package jetbrains.youtrack.gaprest.filters

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerRequestFilter
import javax.ws.rs.container.ContainerResponseContext
import javax.ws.rs.container.ContainerResponseFilter
import javax.ws.rs.core.Context
import javax.ws.rs.ext.WriterInterceptor
import javax.ws.rs.ext.WriterInterceptorContext

/**
 * A thread serves one request at a time. The value must be removed when the request ends, or a
 * reused thread would show it to the next request.
 */
private val currentRequest = ThreadLocal<HttpServletRequest?>()

/** The request of the API that the thread serves; null outside one. */
val gapRequest: HttpServletRequest? get() = currentRequest.get()

/** Keeps the request of the API for the thread while it is served, its answer's entity written included. */
class GapRequestFilter : ContainerRequestFilter, ContainerResponseFilter, WriterInterceptor {
    @Context
    private lateinit var request: HttpServletRequest

    override fun filter(requestContext: ContainerRequestContext) {
        currentRequest.set(request)
    }

    override fun filter(requestContext: ContainerRequestContext, responseContext: ContainerResponseContext) {
        // When an entity is to be written, the request stays set for the writing and is removed in
        // aroundWriteTo instead.
        if (!responseContext.hasEntity()) currentRequest.remove()
    }

    override fun aroundWriteTo(context: WriterInterceptorContext) {
        try {
            context.proceed()
        } finally {
            currentRequest.remove()
        }
    }
}
