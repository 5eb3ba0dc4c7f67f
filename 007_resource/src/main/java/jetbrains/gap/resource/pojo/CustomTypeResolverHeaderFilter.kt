package jetbrains.gap.resource.pojo

import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerResponseContext
import javax.ws.rs.container.ContainerResponseFilter
import javax.ws.rs.ext.Provider

@Provider
class CustomTypeResolverHeaderFilter : ContainerResponseFilter {
    override fun filter(requestContext: ContainerRequestContext, responseContext: ContainerResponseContext) {
        // The writer interceptor clears the flag, and it runs only when there is a body to write.
        if (!responseContext.hasEntity()) return
        val headerValues = CUSTOM_TYPES_HEADER_NAMES.map(requestContext::getHeaderString)
        // Only a header value of exactly "true" or "false" is taken; the first such one in
        // CUSTOM_TYPES_HEADER_NAMES order wins, and the holder is left untouched otherwise.
        headerValues.firstOrNull { it == "true" || it == "false" }?.let { customNameHeaderProvidedHolder.set(it.toBoolean()) }
    }
}
