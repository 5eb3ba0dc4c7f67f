/*
 * Finds an entity from a sample value: find adapts the POJO sample to baseType, passes it to
 * doFind, then checks access if the result is Secured.
 */
package jetbrains.gap.resource.components.impl.link

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.pojo.adapt
import kotlin.reflect.KClass

interface FindComponent<Type : Entity> {
    val baseType: KClass<out Type>
    /**
     * The cast requires value to be a POJO; a null result passes the access check.
     */
    fun find(value: Type): Type? = doFind((value as POJO).adapt(baseType.java)).let {
        assertCanAccess(it)
        it
    }
    fun doFind(value: Type): Type?

    fun assertCanAccess(entity: Type?) {
        if (entity is Secured) entity.assertAccess()
    }
}
