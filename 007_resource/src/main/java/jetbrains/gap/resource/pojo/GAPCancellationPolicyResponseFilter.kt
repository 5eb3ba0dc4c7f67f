/*
 * Installs a time-based cancellation policy on the current thread as each response leaves the
 * resource. It uses the request's timeout property only when that value is a Long and otherwise
 * uses the global default, and the writer interceptor clears the policy afterwards.
 */
package jetbrains.gap.resource.pojo

import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerResponseContext
import javax.ws.rs.container.ContainerResponseFilter
import javax.ws.rs.ext.Provider

@Provider
open class GAPCancellationPolicyResponseFilter : ContainerResponseFilter {
    override fun filter(requestContext: ContainerRequestContext, responseContext: ContainerResponseContext) {
        policy.set(TimeBasedSerializationCancellationPolicy(requestContext.getProperty(SERIALIZATION_TIMEOUT_PROPERTY_NAME) as? Long
                ?: SERIALIZATION_TIMEOUT))
    }
}
