/*
 * Lets a JAX-RS request turn on permission-reduce detection. The request filter stores the
 * failOnPermissionReduce query flag in the shared PERMISSION_REDUCE_DETECTION_ENABLED holder, and
 * the response filter removes it.
 */
package jetbrains.jetpass.rest.filter

import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerRequestFilter
import javax.ws.rs.container.ContainerResponseContext
import javax.ws.rs.container.ContainerResponseFilter
import javax.ws.rs.ext.Provider

import jetbrains.jetpass.dao.dnq.api.permissionCache.PERMISSION_REDUCE_DETECTION_ENABLED

@Provider
public class PermissionReduceDetectionFilter: ContainerRequestFilter, ContainerResponseFilter {

    override fun filter(requestContext: ContainerRequestContext) {
        // Case-insensitive: "TRUE" gives true, while "1", "yes" or an absent parameter give false.
        val failOnPermissionReduce: Boolean = requestContext.uriInfo.queryParameters?.getFirst("failOnPermissionReduce")?.toBoolean() ?: false

        PERMISSION_REDUCE_DETECTION_ENABLED.set(failOnPermissionReduce)
    }

    override fun filter(requestContext: ContainerRequestContext, responseContext: ContainerResponseContext) {
        // Clears the value stored by the request filter once the response stage is reached.
        PERMISSION_REDUCE_DETECTION_ENABLED.remove()
    }
}
