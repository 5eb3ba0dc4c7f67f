package jetbrains.gap.resource.components

import javax.ws.rs.POST
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.pojo.adapt
import kotlin.reflect.KClass

/**
 * Component for editing entity
 */
interface EditComponent<Type : Entity> : Resource<Type> {
    val baseType: KClass<out Type>

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    fun post(entity: Entity): Entity {
        // Access is checked before the body is adapted or applied, so a rejected caller changes
        // nothing.
        assertUpdateAccess()
        // The request body must be a POJO, which is adapted to baseType; any other Entity fails
        // with a cast error.
        return doApply((entity as POJO).adapt(baseType.java))
    }

    fun doApply(entity: Type): Type

    fun assertUpdateAccess()
}
