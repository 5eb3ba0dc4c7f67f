/*
 * Adds helpers to the JAX-RS UriBuilder. One appends query parameters from a map; the others turn
 * Kotlin property and function references into the Java methods or method names that path lookup
 * expects.
 */
package jetbrains.jetpass.oauth.interactive

import javax.ws.rs.core.UriBuilder
import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.KProperty
import kotlin.reflect.jvm.javaGetter
import kotlin.reflect.jvm.javaMethod

fun UriBuilder.queryMatrixParam(paramsMap: Map<String, Any?>): UriBuilder = apply {
    for ((key, value) in paramsMap) {
        if (value != null) {
            // Each value goes in as a {key} template and then resolves as already encoded, so
            // "a%20b" stays as it is; null entries add no parameter.
            queryParam(key, "{${key}}").resolveTemplateFromEncoded(key, value)
        }
    }
}

fun UriBuilder.path(property: KProperty<*>) = path(property.javaGetter)
fun UriBuilder.path(property: KFunction<*>) = path(property.javaMethod)
fun UriBuilder.path(kClass: KClass<*>, property: KProperty<*>) = path(kClass.java, property.javaGetter?.name)
fun UriBuilder.path(kClass: KClass<*>, method: KFunction<*>) = path(kClass.java, method.javaMethod?.name)
