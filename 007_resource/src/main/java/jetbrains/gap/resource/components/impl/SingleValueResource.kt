/*
 * Serves one entity, fixed at construction, as a JSON resource that declares both the getter and
 * updater contracts; reads always return that same instance.
 */
package jetbrains.gap.resource.components.impl

import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.EntityGetter
import jetbrains.gap.resource.components.EntityUpdater

import kotlin.reflect.KClass

@Produces(MediaType.APPLICATION_JSON)
abstract class SingleValueResource<Type : Entity>(val value: Type) : EntityGetter<Type>, EntityUpdater<Type> {
    /**
     * Reports the held value's runtime class, so a subclass instance exposes its own class rather
     * than Type.
     */
    override val baseType: KClass<out Type>
        get() = value::class

    override fun doGet(): Type? = value

}
