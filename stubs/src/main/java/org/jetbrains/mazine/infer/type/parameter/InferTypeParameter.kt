// Stand-in for the maker's infer-hierarchy-type-parameter library: the class that a subclass binds
// to a type parameter of one of its generic superclasses.
package org.jetbrains.mazine.infer.type.parameter

import java.lang.reflect.GenericArrayType
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable

/**
 * The class bound to the type parameter [name] of [base] by [cls] or the classes between them;
 * fails when [cls] does not extend [base] or leaves the parameter unbound.
 */
@Suppress("UNCHECKED_CAST")
fun <T> inferTypeParameterClass(base: Class<*>, name: String, cls: Class<*>): Class<T> {
    val bindings = HashMap<TypeVariable<*>, Type>()
    var current: Type? = cls
    while (current != null) {
        val raw = rawClass(current)
        if (current is ParameterizedType) {
            raw.typeParameters.zip(current.actualTypeArguments).forEach { (variable, argument) ->
                bindings[variable] = if (argument is TypeVariable<*>) bindings[argument] ?: argument else argument
            }
        }
        if (raw == base) {
            val variable = base.typeParameters.firstOrNull { it.name == name }
                ?: throw IllegalArgumentException("${base.name} has no type parameter $name")
            val bound = bindings[variable] ?: throw IllegalArgumentException("${cls.name} does not bind $name of ${base.name}")
            return rawClass(bound) as Class<T>
        }
        current = raw.genericSuperclass
    }
    throw IllegalArgumentException("${cls.name} does not extend ${base.name}")
}

private fun rawClass(type: Type): Class<*> = when (type) {
    is Class<*> -> type
    is ParameterizedType -> type.rawType as Class<*>
    is GenericArrayType -> java.lang.reflect.Array.newInstance(rawClass(type.genericComponentType), 0).javaClass
    else -> throw IllegalArgumentException("$type is not bound to a class")
}
