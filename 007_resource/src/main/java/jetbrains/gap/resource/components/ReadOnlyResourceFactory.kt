/*
 * Produces a sub-resource for a property of a parent entity, with an optional filter; the result
 * may be null.
 */
package jetbrains.gap.resource.components

import jetbrains.gap.resource.Entity
import kotlin.reflect.KProperty1

interface ReadOnlyResourceFactory<Source : Entity, Target> {
    fun getSubResourceForEntity(parent: Source, property: KProperty1<Source, Target>, filter: ((Source, Any?) -> Boolean)?): Any?
}
