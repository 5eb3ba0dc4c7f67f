package jetbrains.gap.resource.components.impl.delegate

import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.metadata.MetaData
import kotlin.reflect.KMutableProperty1

/**
 * The value of a property of [parent] as a resource: read, and changed by a POST (in place when there is one,
 * else the posted entity is set).
 */
@Produces(MediaType.APPLICATION_JSON)
abstract class SingleValueResource<P : Entity, T>(val parent: P, val property: KMutableProperty1<P, T>, val meta: MetaData<P, T>) {
    @GET
    fun get(): Any? = property.get(parent)?.takeIf { meta.filter?.invoke(parent, it) ?: true }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    fun post(entity: Entity): Any? {
        (parent as? Secured)?.assertUpdateAccess()
        val current = property.get(parent)
        @Suppress("UNCHECKED_CAST")
        if (current is Entity) current.updateFrom(entity) else property.set(parent, entity as T)
        // The value is read back through get so the filter applies to the response as well.
        return get()
    }
}
