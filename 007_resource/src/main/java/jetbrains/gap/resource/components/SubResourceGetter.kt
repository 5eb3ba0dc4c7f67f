package jetbrains.gap.resource.components

import javax.ws.rs.Path
import javax.ws.rs.PathParam
import jetbrains.gap.resource.Entity

/**
 * Implement to provide additional actions for sub-resources (of entity)
 */
interface SubResourceGetter<Type : Entity> : ReadEntityComponent<Type> {
    @Path("{path}")
    fun getSubResource(@PathParam("path") path: String): Any = doGetSubResource(path)

    fun doGetSubResource(path: String): Any
}
