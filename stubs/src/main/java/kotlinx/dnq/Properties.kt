// Stand-in for the entity store library's simple property delegates: xd*Prop for strings, booleans,
// numbers, dates, blob strings and sets. Required and unique are checked at flush.
@file:JvmName("Properties")
package kotlinx.dnq

import jetbrains.exodus.bindings.ComparableSet
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.simple.PropertyConstraintBuilder
import kotlinx.dnq.simple.XdMutableSet
import kotlinx.dnq.simple.XdProperty
import org.joda.time.DateTime

private fun Entity.put(name: String, value: Comparable<*>?) {
    if (value == null) deleteProperty(name) else setProperty(name, value)
}

private fun <R : XdEntity> constraintsOf(build: PropertyConstraintBuilder<R, String?>.() -> Unit) =
    PropertyConstraintBuilder<R, String?>().apply(build).constraints

fun <R : XdEntity> xdStringProp(
    trimmed: Boolean = false, dbName: String? = null, constraints: PropertyConstraintBuilder<R, String?>.() -> Unit = {}
) = XdProperty<R, String?>(dbName, "string", false, false, constraintsOf(constraints),
    { e, n -> e.getProperty(n) as String? },
    { e, n, v -> e.put(n, if (trimmed) v?.trim() else v) })

/**
 * An unset value reads as an empty string in this stub, unlike the library, which throws
 * RequiredPropertyUndefinedException when a required property is read before it is set.
 */
fun <R : XdEntity> xdRequiredStringProp(
    unique: Boolean = false, trimmed: Boolean = false, dbName: String? = null, constraints: PropertyConstraintBuilder<R, String?>.() -> Unit = {}
) = XdProperty<R, String>(dbName, "string", true, unique, constraintsOf(constraints),
    { e, n -> e.getProperty(n) as String? ?: "" },
    { e, n, v -> e.put(n, if (trimmed) v.trim() else v) })

fun <R : XdEntity> xdBooleanProp(dbName: String? = null) = XdProperty<R, Boolean>(dbName, "boolean", false, false, emptyList(),
    { e, n -> e.getProperty(n) as Boolean? ?: false }, { e, n, v -> e.put(n, v) })

fun <R : XdEntity> xdNullableBooleanProp(dbName: String? = null) = XdProperty<R, Boolean?>(dbName, "boolean", false, false, emptyList(),
    { e, n -> e.getProperty(n) as Boolean? }, { e, n, v -> e.put(n, v) })

fun <R : XdEntity> xdIntProp(dbName: String? = null) = XdProperty<R, Int>(dbName, "int", false, false, emptyList(),
    { e, n -> (e.getProperty(n) as Number?)?.toInt() ?: 0 }, { e, n, v -> e.put(n, v) })

fun <R : XdEntity> xdRequiredIntProp(unique: Boolean = false, dbName: String? = null) = XdProperty<R, Int>(dbName, "int", true, unique, emptyList(),
    { e, n -> (e.getProperty(n) as Number?)?.toInt() ?: 0 }, { e, n, v -> e.put(n, v) })

fun <R : XdEntity> xdNullableIntProp(dbName: String? = null) = XdProperty<R, Int?>(dbName, "int", false, false, emptyList(),
    { e, n -> (e.getProperty(n) as Number?)?.toInt() }, { e, n, v -> e.put(n, v) })

fun <R : XdEntity> xdLongProp(dbName: String? = null) = XdProperty<R, Long>(dbName, "long", false, false, emptyList(),
    { e, n -> (e.getProperty(n) as Number?)?.toLong() ?: 0L }, { e, n, v -> e.put(n, v) })

fun <R : XdEntity> xdNullableLongProp(dbName: String? = null) = XdProperty<R, Long?>(dbName, "long", false, false, emptyList(),
    { e, n -> (e.getProperty(n) as Number?)?.toLong() }, { e, n, v -> e.put(n, v) })

/** A date and time, stored as epoch milliseconds. */
fun <R : XdEntity> xdDateTimeProp(dbName: String? = null) = XdProperty<R, DateTime?>(dbName, "datetime", false, false, emptyList(),
    { e, n -> (e.getProperty(n) as Number?)?.let { DateTime(it.toLong()) } }, { e, n, v -> e.put(n, v?.millis) })

/** A string kept as a blob, for long text. */
fun <R : XdEntity> xdRequiredBlobStringProp(dbName: String? = null) = XdProperty<R, String>(dbName, "blob", true, false, emptyList(),
    { e, n -> e.getBlobString(n) ?: "" }, { e, n, v -> e.setBlobString(n, v) })

/** A set of values stored as one set property; an empty set removes it. */
fun <R : XdEntity, T : Comparable<T>> xdSetProp(dbName: String? = null) = XdProperty<R, Set<T>>(dbName, "set", false, false, emptyList(),
    { e, n ->
        @Suppress("UNCHECKED_CAST")
        (e.getProperty(n) as ComparableSet<T>?)?.toSet() ?: emptySet()
    },
    { e, n, v -> e.put(n, if (v.isEmpty()) null else ComparableSet(v)) })

/** A set property changed in place. */
fun <R : XdEntity, T : Comparable<T>> xdMutableSetProp(dbName: String? = null) = XdProperty<R, MutableSet<T>>(dbName, "set", false, false, emptyList(),
    { e, n -> XdMutableSet(e, n) }, { _, _, _ -> throw UnsupportedOperationException("A mutable set property is changed in place") })
