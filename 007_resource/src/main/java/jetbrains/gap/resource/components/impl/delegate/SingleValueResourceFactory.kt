/*
 * Resolves a single-valued property of a parent entity into a sub-resource: the value is read
 * reflectively, checked against the optional filter, then wrapped according to its runtime type.
 */
package jetbrains.gap.resource.components.impl.delegate

import java.lang.reflect.InvocationTargetException

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ReadOnlyResourceFactory

import kotlin.reflect.KProperty1

class SingleValueResourceFactory<Type : Entity, Target> : ReadOnlyResourceFactory<Type, Target> {
    override fun getSubResourceForEntity(parent: Type, property: KProperty1<Type, Target>, filter: ((Type, Any?) -> Boolean)?): Any? {
        val value = try {
            property.get(parent)
        } catch (e: InvocationTargetException) {
            // Callers see the getter's own exception instead of the reflection wrapper.
            throw e.targetException
        }
        // A null filter admits every value; a rejected value yields null, the same result as an
        // unsupported type.
        if (filter == null || filter.invoke(parent, value)) {
            when (value) {
                is Entity -> {
                    return SingleValueWithSubResources(value)
                }
                is Map<*, *> -> {
                    return MapWithSubResources(value)
                }
                else -> {
                    // Anything other than an Entity or a Map, including null, yields no
                    // sub-resource.
                    return null
                }
            }
        } else {
            return null
        }
    }

}
