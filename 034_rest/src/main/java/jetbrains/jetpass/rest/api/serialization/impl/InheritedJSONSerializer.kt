/*
 * Maps each public setter of the target type to the source getter with the same name, building the
 * field mappings by reflection instead of listing them by hand. collectFields picks one of three
 * mapping builders from the getter's return type: direct copy for JSON primitives, iterable
 * handling, or nested serialization through a serializer the manager finds. Each builder returns a
 * lambda taking source, target and FieldQuery, or null after logging a warning when the types
 * cannot be matched. The field is then left unmapped. targetSetters, sourceGetters, fieldMapping
 * and manager come from JSONSerializer.
 */
package jetbrains.jetpass.rest.api.serialization.impl

import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType

import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery

import mu.KLogging

class InheritedJSONSerializer<I : Any, J : Any>(sourceType: Class<I>, targetType: Class<J>) : JSONSerializer<I, J>(sourceType, targetType) {


    /**
     * Names already in fieldMapping are skipped, so any mapping added before this runs is kept and
     * not overwritten.
     */
    override fun collectFields() {
        targetSetters.forEach { name, setter ->
            val getter = sourceGetters[name]

            if (getter != null && name !in fieldMapping) {
                val getterFieldType = getter.returnType
                // Only the setter's first parameter is inspected.
                val setterFieldType = setter.parameterTypes.first()
                // The primitive check runs first; only the getter's declared type decides the
                // branch, and the setter type is checked inside each builder.
                val mapping = when {
                    getterFieldType.isJSONPrimitive() -> primitiveMapping(name, getter, getterFieldType, setter, setterFieldType)
                    Iterable::class.java.isAssignableFrom(getterFieldType) -> vectorMapping<Any, Any>(name, getter, getterFieldType, setter, setterFieldType)
                    else -> scalarMapping(name, getter, getterFieldType, setter, setterFieldType)
                }

                if (mapping != null) {
                    fieldMapping[name] = mapping
                }
            }
        }
    }


    /**
     * Example: an int getter and an Integer setter both box to Integer and match. An int getter
     * and a Long setter fail, so a warning is logged and null is returned.
     */
    private fun primitiveMapping(name: String, getter: Method, getterFieldType: Class<*>, setter: Method, setterFieldType: Class<*>): ((I, J, FieldQuery) -> Unit)? {
        // The getter value is passed straight to the setter, so its type (boxed, as reflection
        // passes it) must be assignable to the setter parameter.
        if (!setterFieldType.kotlin.javaObjectType.isAssignableFrom(getterFieldType.kotlin.javaObjectType)) {
            logger.warn { "Cannot automatically bound field '$name' for JSON mapping: return type of ${sourceType.name}#${getter.name}(): ${getterFieldType.name} doesn't match type of parameter of ${targetType.name}#${setter.name}(${setterFieldType.name})" }
            return null
        }

        // The FieldQuery is ignored, and a null getter result is passed to the setter as is.
        return { source: I, target: J, _ -> setter.invoke(target, getter.invoke(source)) }
    }


    private fun scalarMapping(name: String, getter: Method, getterFieldType: Class<*>, setter: Method, setterFieldType: Class<*>): ((I, J, FieldQuery) -> Unit)? {
        // The serializer is looked up by the getter's declared return type, not by the runtime
        // class of the value.
        val fieldSerializer = manager.findSerializer(getterFieldType)

        when {
            fieldSerializer == null -> {
                logger.warn { "Cannot automatically bound field '$name' for JSON mapping: serializer for type ${getterFieldType.name} is not defined" }
                return null
            }

            // The setter must accept whatever the nested serializer produces.
            !setterFieldType.isAssignableFrom(fieldSerializer.targetType) -> {
                logger.warn { "Cannot automatically bound field '$name' for JSON mapping: target type for serialization of type ${getterFieldType.name} is ${fieldSerializer.targetType.name} and it does not match type of parameter of ${targetType.name}#${setter.name}(${setterFieldType.name})" }
                return null
            }
        }

        return { source: I, target: J, fieldQuery ->
            val sourceValue = getter.invoke(source)
            // On null the setter is not called, so the target keeps its existing value.
            if (sourceValue != null) {
                setter.invoke(target, manager.serialize(sourceValue, fieldQuery))
            }
        }
    }


    private fun <FI, FJ> vectorMapping(name: String, getter: Method, getterFieldType: Class<*>, setter: Method, setterFieldType: Class<*>): ((I, J, FieldQuery) -> Unit)? {
        val sourceElementType = getter.genericReturnType.getElementType()
        val targetElementType = setter.genericParameterTypes.first().getElementType()

        when {
            // The setter parameter must be exactly Iterable. A List or Collection parameter fails
            // here, as does an element type getElementType cannot resolve.
            targetElementType == null || setterFieldType != Iterable::class.java -> {
                logger.warn { "Cannot automatically bound field '$name' for JSON mapping: return type of ${sourceType.name}#${getter.name}(): ${getterFieldType.name} is Iterable but parameter type of ${targetType.name}#${setter.name}(${setterFieldType.name}) is not" }
                return null
            }

            // Primitive elements are copied into a list, without per-element serialization, so
            // the JSON holds them once the transaction is over.
            targetElementType!!.isJSONPrimitive() -> {
                if (!targetElementType.isAssignableFrom(sourceElementType)) {
                    logger.warn { "Cannot automatically bound field '$name' for JSON mapping: return type of ${sourceType.name}#${getter.name}(): ${getterFieldType.name} doesn't match type of parameter of ${targetType.name}#${setter.name}(${setterFieldType.name})" }
                    return null
                }

                // A null source iterable reaches the setter as null.
                return { source, target, _ -> setter.invoke(target, (getter.invoke(source) as Iterable<*>?)?.toList()) }
            }

            (sourceElementType as Class<FI>) != null -> {
                val fieldElementSerializer = manager.findSerializer(sourceElementType) as JSONSerializer<FI, *>?

                when {
                    fieldElementSerializer == null -> {
                        logger.warn { "Cannot automatically bound field '$name' for JSON mapping: serializer for type ${sourceElementType.name} is not defined" }
                        return null
                    }

                    // The nested serializer's output type must fit the target's element type.
                    !targetElementType.isAssignableFrom(fieldElementSerializer.targetType) -> {
                        logger.warn { "Cannot automatically bound field '$name' for JSON mapping: return type of ${sourceType.name}#${getter.name}(): ${getterFieldType.name} doesn't match type of parameter of ${targetType.name}#${setter.name}(${setterFieldType.name})" }
                        return null
                    }
                }

                return { source, target, fieldQuery ->
                    val sourceIterable = getter.invoke(source) as Iterable<FI>?
                    if (sourceIterable != null) {
                        // The whole iterable, not each element, is passed to manager.serialize,
                        // and the FieldQuery goes along with it.
                        setter.invoke(target, manager.serialize(sourceIterable, fieldQuery))
                    }
                }

            }
            else -> throw TypeCastException("null cannot be cast to non-null type java.lang.Class<FI>")
        }

    }

    // Single type argument of a parameterized type, taking the upper bound of a wildcard
    private fun Type.getElementType(): Class<*>? {
        if (this !is ParameterizedType) {
            return null
        }

        val typeArgs = actualTypeArguments
        // Example: Map<K, V> has two type arguments and yields null.
        if (typeArgs.count() != 1) {
            return null
        }

        val elementType = typeArgs[0]
        if (elementType is Class<*>) {
            return elementType
        }

        // Example: List<? extends Foo> yields Foo, and List<?> yields Object.
        if (elementType is WildcardType) {
            val upperBounds = elementType.upperBounds

            if (upperBounds.count() != 1) {
                return null
            }

            // A bound that is a type variable or a parameterized type yields null.
            if (upperBounds[0] !is Class<*>) {
                return null
            }

            return upperBounds[0] as Class<*>
        }

        // A nested generic argument such as List<List<String>> ends here with null.
        return null
    }

    /**
     * Supplies the logger used for the mapping warnings.
     */
    companion object : KLogging()
}
