/*
 * Reflection helpers for resource components: resolving a reflected type to a class, and checking
 * update access on entities that implement Secured.
 */
package jetbrains.gap.resource.components.impl

import java.lang.reflect.ParameterizedType
import java.lang.reflect.TypeVariable
import java.lang.reflect.WildcardType
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

// Resolves a reflected type to its class; collections resolve to their element type
fun <T : Any> java.lang.reflect.Type.returnType(): KClass<T> =
        when (this) {
            is Class<*> -> this.kotlin as KClass<T>
            is TypeVariable<*> -> this.bounds[0].returnType()
            is WildcardType -> this.upperBounds[0].returnType()
            is ParameterizedType -> {
                // List<User> resolves to User, while a non-collection such as Map<String, User>
                // resolves to its raw Map class; type variables and wildcards use their first
                // bound.
                if (Collection::class.java.isAssignableFrom(this.rawType as Class<*>)) {
                    this.actualTypeArguments[0].returnType()
                } else {
                    this.rawType.returnType()
                }
            }
            else -> throw UnsupportedOperationException()
        }

/**
 * Entities that do not implement Secured pass without any check.
 */
fun <Type : Entity> Type.assertUpdateAccess(property: KProperty1<Type, Any>) {
    if (this is Secured) {
        this.assertUpdateAccess(property)
    }
}
