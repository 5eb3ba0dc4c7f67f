/*
 * Serves DELETE by checking delete permission, then clearing the entity through doSet(null). It
 * answers 200 with an empty body whatever doSet returns.
 */
package jetbrains.gap.resource.components

import javax.ws.rs.DELETE
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource

interface EntityRemover<Type : Entity> : EditEntityComponent<Type>, Resource<Type> {

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    fun delete(): Response {
        assertDeleteAccess()
        doDelete()
        return Response.ok().build()
    }

    fun doDelete(): Type? = doSet(null)

    fun assertDeleteAccess()

}
