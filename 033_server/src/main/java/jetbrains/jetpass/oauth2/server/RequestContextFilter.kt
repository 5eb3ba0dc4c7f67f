package jetbrains.jetpass.oauth2.server

import java.net.URI
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerRequestFilter
import javax.ws.rs.container.ContainerResponseContext
import javax.ws.rs.container.ContainerResponseFilter
import javax.ws.rs.container.PreMatching
import javax.ws.rs.core.Context
import javax.ws.rs.ext.Provider

import jetbrains.jetpass.core.webr.async.RequestContext

/**
 * Gives the thread that serves a request the request's addresses (its base URL is the hub's
 * address), and takes them away afterwards.
 */
@Provider
@PreMatching
class RequestContextFilter : ContainerRequestFilter, ContainerResponseFilter {
    @Context
    private lateinit var request: HttpServletRequest

    override fun filter(requestContext: ContainerRequestContext) {
        RequestContext.setRequest(request, URI.create(request.requestURL.toString()).resolve(request.contextPath + "/").toString())
    }

    /**
     * Cleared on the response, so a pooled thread never carries one request's addresses into the
     * next.
     */
    override fun filter(requestContext: ContainerRequestContext, responseContext: ContainerResponseContext) {
        RequestContext.clearRequest()
    }
}
