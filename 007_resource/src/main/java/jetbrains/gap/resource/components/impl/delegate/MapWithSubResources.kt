/*
 * Exposes a map as a JAX-RS sub-resource tree: each path segment looks up one key, and nested
 * entities or maps are wrapped for further navigation.
 */
package jetbrains.gap.resource.components.impl.delegate

import javax.ws.rs.NotFoundException
import javax.ws.rs.Path
import javax.ws.rs.PathParam

import jetbrains.gap.resource.Entity

open class MapWithSubResources(val map: Map<*, *>) {
    @Path("{path}")
    fun getSubResource(@PathParam("path") path: String): Any {
        // Only a key equal to the path string matches; a missing key and a key mapped to null both
        // end in NotFoundException.
        val value = map[path]
        value?.let {
            if (it is Entity) {
                return SingleValueWithSubResources(it)
            }
            if (it is Map<*, *>) {
                return MapWithSubResources(it)
            }
            // Values that are neither Entity nor Map are returned unwrapped.
            return it
        }?:run {
            throw NotFoundException()
        }
    }
}
