/*
 * Serves GET for a single entity. The access check runs first: it calls doGet and, if the entity
 * is Secured, its assertAccess. A null from doGet then yields 404, so doGet runs twice per
 * request.
 */
package jetbrains.gap.resource.components

import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.gap.resource.Secured

interface EntityGetter<Type : Entity> : ReadEntityComponent<Type>, Resource<Type> {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun getEntity(): Entity {
        assertCanAccess()
        return doGet() ?: throw NotFoundException()
    }

    fun assertCanAccess() {
        val entity = doGet()
        if (entity is Secured) {
            entity.assertAccess()
        }
    }

}
