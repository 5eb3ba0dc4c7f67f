/*
 * Copies the timeout from a GAPCustomSerializationTimeout annotation on the matched resource
 * method into the request property "jetbrains.gap.serialization.timeout". Methods without the
 * annotation leave the property unset.
 */
package jetbrains.gap.resource.pojo

import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerRequestFilter
import javax.ws.rs.container.ResourceInfo
import javax.ws.rs.core.Context
import javax.ws.rs.ext.Provider

@Provider
open class GAPCustomSerializationTimeoutFilter : ContainerRequestFilter {

    override fun filter(requestContext: ContainerRequestContext) {
        if (requestInfo.resourceMethod.isAnnotationPresent(GAPCustomSerializationTimeout::class.java)) {
            val annotation = requestInfo.resourceMethod.getAnnotation(GAPCustomSerializationTimeout::class.java)
            requestContext.setProperty("jetbrains.gap.serialization.timeout", annotation.timeout)
        }
    }

    /**
     * Injected by the JAX-RS runtime; filter reads it, so it must be set before filter runs.
     */
    @Context
    lateinit var requestInfo: ResourceInfo

}
