/*
 * Lets Jackson find Kotlin-style boolean property names and sends Entity subtypes to an untyped
 * deserializer. create pairs this class with the standard Jackson introspector, so normal
 * annotation handling stays in place and this class adds only the cases it overrides.
 */
package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.databind.AnnotationIntrospector
import com.fasterxml.jackson.databind.introspect.Annotated
import com.fasterxml.jackson.databind.introspect.AnnotatedMember
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector
import com.fasterxml.jackson.databind.introspect.NopAnnotationIntrospector

import jetbrains.gap.resource.Entity

open class GapAnnotationIntrospector: NopAnnotationIntrospector() {
    companion object {
        /**
         * The standard introspector is primary, so its answers take precedence over these
         * overrides.
         */
        fun create(): AnnotationIntrospector = AnnotationIntrospector.pair(JacksonAnnotationIntrospector(), GapAnnotationIntrospector())
    }
    override fun findImplicitPropertyName(param: AnnotatedMember): String? {
        val name = param.name
        if (name.startsWith("set") && name.length >= 4) {
            // For a setter such as setActive, a declared method isActive makes the property name
            // isActive, so it matches the Kotlin getter.
            val kotlinName = "is" + Character.toUpperCase(name[3]) + name.substring(4)
            val declaringClass = param.declaringClass
            if (declaringClass.declaredMethods.any { it.name == kotlinName }) {
                return kotlinName
            }
        }
        // Names that pass isKotlinIsGetter keep their full name, including the "is" prefix, as the
        // property name.
        if (name.isKotlinIsGetter()) return name
        return super.findImplicitPropertyName(param)
    }

    override fun findDeserializer(target: Annotated): Any? {
        val annotated = target.annotated
        // Any class assignable to Entity.clazz gets GapUntypedEntityDeserializer; other types fall
        // through to the default.
        if (annotated is Class<*> && Entity.clazz.isAssignableFrom(annotated)) {
            return GapUntypedEntityDeserializer(annotated)
        }
        return super.findDeserializer(target)
    }
}
