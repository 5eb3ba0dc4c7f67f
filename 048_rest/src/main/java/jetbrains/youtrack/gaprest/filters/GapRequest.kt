package jetbrains.youtrack.gaprest.filters

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerRequestFilter
import javax.ws.rs.container.ContainerResponseContext
import javax.ws.rs.container.ContainerResponseFilter
import javax.ws.rs.core.Context

private val currentRequest = ThreadLocal<HttpServletRequest?>()

/** The request of the API that the thread serves; null outside one. */
val gapRequest: HttpServletRequest? get() = currentRequest.get()

/** Keeps the request of the API for the thread while it is served. */
class GapRequestFilter : ContainerRequestFilter, ContainerResponseFilter {
    @Context
    private lateinit var request: HttpServletRequest

    override fun filter(requestContext: ContainerRequestContext) {
        currentRequest.set(request)
    }

    override fun filter(requestContext: ContainerRequestContext, responseContext: ContainerResponseContext) {
        currentRequest.remove()
    }
}
