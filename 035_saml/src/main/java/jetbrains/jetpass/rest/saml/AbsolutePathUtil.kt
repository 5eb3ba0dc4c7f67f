/*
 * Extensions that append JAX-RS resource paths to a UriBuilder from Kotlin references instead of
 * string literals. Each method-reference overload appends the @Path of the reference's receiver
 * class, then the @Path of that class's method with the reference's name. The KClass overload
 * appends only the class path.
 */
package jetbrains.jetpass.rest.saml

import javax.ws.rs.core.UriBuilder
import kotlin.reflect.KClass
import kotlin.reflect.KFunction1
import kotlin.reflect.KFunction2
import kotlin.reflect.KFunction3
import kotlin.reflect.KFunction4
import kotlin.reflect.KFunction5
import kotlin.reflect.KFunction6
import kotlin.reflect.KFunction7

// One overload per method arity; all of them erase to KFunction, hence the distinct JVM names.
@JvmName("path1")
public inline fun <reified P: Any> UriBuilder.path(method: KFunction1<P, *>): UriBuilder {
    // P is the reference's receiver, so SAML2IdentityProviderResource::update (receiver plus one
    // argument) matches KFunction2 and picks that class. Only the method name is passed on, and
    // UriBuilder.path(Class, String) throws IllegalArgumentException unless exactly one method of
    // that name carries @Path.
    return path(P::class.java).path(P::class.java, method.name)
}

@JvmName("path2")
public inline fun <reified P: Any> UriBuilder.path(method: KFunction2<P, *, *>): UriBuilder {
    return path(P::class.java).path(P::class.java, method.name)
}

@JvmName("path3")
public inline fun <reified P: Any> UriBuilder.path(method: KFunction3<P, *, *, *>): UriBuilder {
    return path(P::class.java).path(P::class.java, method.name)
}

@JvmName("path4")
public inline fun <reified P: Any> UriBuilder.path(method: KFunction4<P, *, *, *, *>): UriBuilder {
    return path(P::class.java).path(P::class.java, method.name)
}

@JvmName("path5")
public inline fun <reified P: Any> UriBuilder.path(method: KFunction5<P, *, *, *, *, *>): UriBuilder {
    return path(P::class.java).path(P::class.java, method.name)
}

@JvmName("path6")
public inline fun <reified P: Any> UriBuilder.path(method: KFunction6<P, *, *, *, *, *, *>): UriBuilder {
    return path(P::class.java).path(P::class.java, method.name)
}

@JvmName("path7")
public inline fun <reified P: Any> UriBuilder.path(method: KFunction7<P, *, *, *, *, *, *, *>): UriBuilder {
    return path(P::class.java).path(P::class.java, method.name)
}

public fun <P : Any> UriBuilder.path(klass: KClass<P>): UriBuilder {
    return path(klass.java)
}
