/*
 * Serves PUT for a collection. After assertReplaceAccess, each element, which must be a POJO, is
 * adapted to baseType. The list is passed to doSet, and the returned sequence is materialized as
 * the response.
 */
package jetbrains.gap.resource.components

import javax.ws.rs.PUT
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.pojo.adapt
import kotlin.reflect.KClass

/**
 * Implement to provide sequence replacing functionality
 */
interface SequenceReplacer<Type : Entity> : EditSequenceComponent<Type>, Resource<Type> {
    val baseType: KClass<out Type>

    @PUT
    fun put(newValue: List<Entity>): List<Entity> {
        assertReplaceAccess()
        return doReplace(newValue.map { (it as POJO).adapt(baseType.java) }).toList()
    }

    fun doReplace(newValue: List<Type>): Sequence<Type> = doSet(newValue)

    fun assertReplaceAccess()

}
