/*
 * Turns objects into JSON-ready trees of maps, lists and scalars by reflection, keeping only the
 * properties a FieldQuery selects. toJson dispatches on the value's type. asJsonMap reads the
 * public getters gathered along the superclass chain, and each nested value is converted with the
 * sub-query for its property.
 */
package jetbrains.jetpass.rest.saml

import com.fasterxml.jackson.annotation.JsonIgnore
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.Calendar
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery

public fun Any?.toJson(fieldQuery: FieldQuery): Any? {
    if (this is Boolean || this is Char || this is Byte || this is Short || this is Int || this is Long
            || this is Float || this is Double || this is String || this is Calendar) {
        return this
    } else if (this is Iterable<*>) {
        // Elements keep the same field query as the list itself, not a sub-query.
        return map { it?.toJson(fieldQuery) }
    }
    // Null stays null. Any other object becomes a map of its getter values.
    return this?.asJsonMap(fieldQuery)
}

public fun Any.asJsonMap(fieldQuery: FieldQuery): Map<String, Any?> =
        getVisibleGetters(javaClass).asSequence()
                .filter { fieldQuery.isSelected(it.key, false) }
                .map {
                    val property = it.key
                    val getter = it.value
                    val value = getter.invoke(this)
                    // Nested values are filtered by the query under this property name, so
                    // selection applies level by level.
                    val subFieldQuery = fieldQuery.getSubFieldQuery(property)
                    property to value.toJson(subFieldQuery)
                }
                .toMap()

private fun getVisibleGetters(klass: Class<*>): Map<String, Method> =
    collectVisibleGetters(klass).toMap()

private fun collectVisibleGetters(klass: Class<*>): Sequence<Pair<String, Method>> {
    val gettersOfThisClass = klass.declaredMethods.asSequence()
            .filter { it.isVisibleGetter() }
            .map { it.getPropertyName()?.let { propertyName -> propertyName to it } }
            .filterNotNull()

    val gettersOfSuperclass = klass.superclass?.let { collectVisibleGetters(it) } ?: emptySequence()

    // Superclass getters come first, so when toMap meets a property name twice, the subclass
    // getter wins.
    return gettersOfSuperclass + gettersOfThisClass
}

public fun Method.isVisibleGetter(): Boolean =
        returnType != null && returnType != Void::class.java && parameterTypes.size == 0 && getPropertyName() != null
                && this.name != "getClass" && !isAnnotationPresent(JsonIgnore::class.java) && Modifier.isPublic(modifiers)

public fun Method.getPropertyName(): String? {
    val name =  when {
        this.name.startsWith("is") -> this.name.substring("is".length)
        this.name.startsWith("get") -> this.name.substring("get".length)
        else -> null
    }

    // Strips the prefix and lowercases only the first letter, so getURL gives uRL and isEnabled
    // gives enabled, while island and get give null.
    return name?.let { if (it.length > 0 && it.first().isUpperCase()) it.decapitalize() else null }
}
