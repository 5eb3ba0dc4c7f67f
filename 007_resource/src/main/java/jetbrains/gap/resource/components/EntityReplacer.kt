/*
 * Serves PUT for a single entity. After assertReplaceAccess, the body must be a POJO; it is
 * adapted to baseType and passed to doSet. A null result from doSet throws NullPointerException in
 * doReplace.
 */
package jetbrains.gap.resource.components

import javax.ws.rs.PUT
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.pojo.adapt
import kotlin.reflect.KClass

interface EntityReplacer<Type : Entity> : EditEntityComponent<Type>, Resource<Type> {

    val baseType: KClass<out Type>

    @PUT
    fun put(newEntity: Entity): Entity {
        assertReplaceAccess()
        return doReplace((newEntity as POJO).adapt(baseType.java))
    }

    fun doReplace(newEntity: Type): Type = doSet(newEntity)!!

    fun assertReplaceAccess()

}
