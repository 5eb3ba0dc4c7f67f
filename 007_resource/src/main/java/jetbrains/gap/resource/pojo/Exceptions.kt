/*
 * Returns the class declaring a property, from its getter or else its field.
 */
package jetbrains.gap.resource.pojo

import kotlin.reflect.KProperty
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaGetter

fun <X>getContainer(p: KProperty<X>) = p.javaGetter?.declaringClass ?: p.javaField?.declaringClass
