/*
 * Creates a new entity from a request body. doCreate adapts the POJO to baseType and requires its
 * source class to be baseType or a subtype, otherwise it answers 400. It then instantiates that
 * class reflectively through create and copies the values in with updateFrom.
 */
package jetbrains.gap.resource.components

import javax.ws.rs.BadRequestException
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.pojo.POJO
import jetbrains.gap.resource.pojo.adapt
import jetbrains.gap.resource.pojo.sourceClazz
import kotlin.reflect.KClass

/**
 * Implement to provide creating entity functionality
 */
interface EntityCreator<Type : Entity> {
    val baseType: KClass<out Type>

    fun doCreate(entity: Type): Type {
        val clazz = baseType.java
        val value = (entity as POJO).adapt(clazz)
        val actualClazz = value.sourceClazz()
        if (clazz.isAssignableFrom(actualClazz)) {
            val result = create(actualClazz)
            result.updateFrom(value)
            return result
        } else {
            throw BadRequestException("Can't create entity of type $actualClazz: subtype of $clazz expected")
        }
    }

    /**
     * Uses the first declared constructor whose parameter count equals args.size and ignores
     * parameter types. doCreate passes no args, so the entity class needs a no-argument
     * constructor.
     */
    fun create(clazz: Class<out Type>, vararg args: Any): Type {
        for (cons in clazz.declaredConstructors) {
            if (cons.parameterTypes.size == args.size) {
                @Suppress("UNCHECKED_CAST")
                return cons.newInstance(*args) as Type
            }
        }
        throw IllegalArgumentException("Class must have a constructor with ${args.size} parameters")
    }
}
