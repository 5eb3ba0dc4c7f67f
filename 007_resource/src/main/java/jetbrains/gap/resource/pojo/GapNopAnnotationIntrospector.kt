/*
 * Supplies Jackson filter ids for members that have no filter annotation, so each property can be
 * matched by a FilterProvider. Getters get their property name unless they are marked
 * @JsonAnyGetter. Fields and classes get their own name. Any other member, including any-getters,
 * gets null, which means it has no filter.
 */
package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.databind.introspect.Annotated
import com.fasterxml.jackson.databind.introspect.AnnotatedClass
import com.fasterxml.jackson.databind.introspect.AnnotatedField
import com.fasterxml.jackson.databind.introspect.AnnotatedMethod
import com.fasterxml.jackson.databind.introspect.NopAnnotationIntrospector

import org.glassfish.jersey.internal.util.ReflectionHelper

object GapNopAnnotationIntrospector : NopAnnotationIntrospector() {
  override fun findFilterId(ann: Annotated): Any? {
    if (ann is AnnotatedMethod) {
      val m = ann.annotated
      if (ReflectionHelper.isGetter(m)) if (!isAllGetter(ann)) return ReflectionHelper.getPropertyName(m)
    }
    return if (ann is AnnotatedField || ann is AnnotatedClass) ann.name else null
  }

  private fun isAllGetter(ann: AnnotatedMethod): Boolean {
    ann.annotations().forEach {
      if (it.annotationClass == JsonAnyGetter::class) {
        return true
      }
    }
    return false
  }
}
