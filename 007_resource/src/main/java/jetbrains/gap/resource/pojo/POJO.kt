/*
 * Defines map-backed entities (POJO) and converts raw deserialized values into requested Java
 * types. adapt works by the kind of value: maps become proxy entities through adaptMapProp,
 * ArrayLists are adapted element by element, numbers are converted through NUMBERS_ADAPT, and
 * strings become enum values when the target is an enum. value calls a setter by reflection and
 * falls back to the primitive parameter type through PRIMITIVES.
 */
@file:JvmName("POJOKt")

package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.gap.resource.Entity

import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

interface POJO {
    @get:JsonIgnore
    val sourceClazz: Class<*>

    val map: Map<String, *>
}

fun <Type : Entity> Type.sourceClazz(): Class<out Type> = (this as POJO).sourceClazz as Class<out Type>

private inline fun <Type : Entity, reified Value> Type.value(prop: KProperty1<Type, Value?>, value: Value?) {
    value(prop, value, Value::class.java)
}

val PRIMITIVES: Map<Class<*>, Class<*>> = hashMapOf<Class<*>, Class<*>>(
        java.lang.Boolean::class.java to Boolean::class.java,
        java.lang.Byte::class.java to Byte::class.java,
        java.lang.Character::class.java to Char::class.java,
        java.lang.Short::class.java to Short::class.java,
        java.lang.Integer::class.java to Int::class.java,
        java.lang.Long::class.java to Long::class.java,
        java.lang.Float::class.java to Float::class.java,
        java.lang.Double::class.java to Double::class.java
)

val NUMBERS_ADAPT: Map<Class<*>, (Number) -> Number> = hashMapOf(
        java.lang.Byte::class.java to { it: Number -> it.toByte() },
        java.lang.Short::class.java to { it: Number -> it.toShort() },
        java.lang.Integer::class.java to { it: Number -> it.toInt() },
        java.lang.Long::class.java to { it: Number -> it.toLong() },
        java.lang.Float::class.java to { it: Number -> it.toFloat() },
        java.lang.Double::class.java to { it: Number -> it.toDouble() }
)

val NUMBER_CLASSES = NUMBERS_ADAPT.keys

val PRIMITIVES_REV = PRIMITIVES.entries.associateTo(HashMap(), { it.value.name to it.key })

/**
 * Looks up the setter with getDeclaredMethod on the runtime class only, so inherited setters are
 * not found. If no method takes clazz, it retries with the primitive counterpart, for example
 * java.lang.Integer becomes int. For a class with no counterpart, the original
 * NoSuchMethodException is rethrown.
 */
fun <Type : Entity, Value> Type.value(prop: KProperty1<Type, Value?>, value: Value?, clazz: Class<*>) {
    val setterName = POJOFactory.getSetterName(prop.name)
    val method = try {
        this::class.java.getDeclaredMethod(setterName, clazz)
    } catch (noSuchMethod: NoSuchMethodException) {
        // fall back to the primitive setter for boxed types
        this::class.java.getDeclaredMethod(setterName, PRIMITIVES[clazz] ?: throw noSuchMethod)
    }
    method.invoke(this, value)
}

/**
 * The list branch passes the same clazz to each element, so clazz means the element type there.
 * For example, [1, 2] adapted to Long yields two Long values. Lists other than ArrayList fall
 * through unchanged.
 */
fun adapt(obj: Any?, clazz: Class<Any>): Any? = when (obj) {
    is Map<*, *> -> adaptMap(obj as Map<String, *>, clazz)

    is ArrayList<*> -> obj.map { adapt(it, clazz) };

    is Number -> adaptNumber(obj, clazz)

    is String -> {
        if (Enum::class.java.isAssignableFrom(clazz)) {
            UncheckedEnum.valueOf(clazz, obj)
        } else {
            obj
        }
    }

    else -> obj
}


/**
 * Returns this when it is already an instance of clazz; otherwise it builds a proxy of clazz over
 * the same map.
 */
fun <Type> POJO.adapt(clazz: Class<out Type>): Type = if (clazz.isAssignableFrom(this::class.java)) {
    this as Type
} else {
    adaptMap(map, clazz)
}

/**
 * A string $type in the map overrides clazz through EntityTypeResolver. An unknown id, or a proxy
 * class with no declared constructors, raises a FieldException that names the property, or
 * "unknown" when the property is null.
 */
fun <Type> adaptMapProp(map: Map<String, *>, clazz: Class<out Type>, property: KProperty<*>?): Type {
    val typeName = map["\$type"]
    val concreteClass: Class<out Type> = if (typeName is String) {
        EntityTypeResolver.getClassForId(typeName) as Class<out Type>? ?: throw fieldException(clazz, property)
    } else {
        clazz
    }
    val proxyClazz = POJOFactory.proxyClass(concreteClass)
    val constructors = proxyClazz.declaredConstructors
    if (constructors.isEmpty()) {
        throw fieldException(clazz, property)
    }
    val proxyConstructor = constructors[0]
    return proxyConstructor.newInstance(map) as Type
}

private fun <Type> fieldException(clazz: Class<out Type>, property: KProperty<*>?): FieldException = when (property) {
    null -> FieldException("unknown", null, "Cannot interpret value as ${clazz.name}")
    else -> FieldException(property.name, getContainer(property), "Cannot interpret value as ${clazz.name}")
}

fun <Type> adaptMap(map: Map<String, *>, clazz: Class<out Type>): Type {
    return adaptMapProp(map, clazz, null)
}

/**
 * A target with no entry, such as BigDecimal, returns obj unchanged. Converting 3.7 to Integer
 * gives 3, because toInt truncates.
 */
fun adaptNumber(obj: Number, clazz: Class<*>): Number = NUMBERS_ADAPT[clazz]?.invoke(obj) ?: obj
