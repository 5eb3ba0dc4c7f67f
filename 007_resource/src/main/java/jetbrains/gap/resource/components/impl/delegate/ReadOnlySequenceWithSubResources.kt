/*
 * Serves a parent entity's Iterable property as a read-only sequence: getAll reads the property
 * reflectively, applySecurity optionally drops elements, and getElementResource wraps each element
 * that remains.
 */
package jetbrains.gap.resource.components.impl.delegate

import java.lang.reflect.InvocationTargetException

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.toSequenceIfNeeded
import jetbrains.gap.resource.components.SequenceGetter

import kotlin.reflect.KProperty1

open class ReadOnlySequenceWithSubResources<ParentType : Entity, Type : Entity>(val parent: ParentType, val property: KProperty1<ParentType, Iterable<Type>>, val filter: ((ParentType, Any?) -> Boolean)? = null) : SequenceGetter<Type> {
    override fun applySecurity(values: Sequence<Type>): Sequence<Type> {
        return if (filter != null) {
            // Filtering is lazy: the predicate gets the parent first and the element second, and
            // runs only as the sequence is consumed.
            values.filter { filter.invoke(parent, it) }
        } else {
            values
        }
    }

    // Reflective getter failures are rethrown as the original exception
    override fun getAll(): Sequence<Type> = try {
        property.get(parent).toSequenceIfNeeded()
    } catch (e: InvocationTargetException) {
        throw e.targetException
    }

    /**
     * Subclasses override this to choose a different wrapper for each element.
     */
    override fun getElementResource(element: Type): Any {
        return ReadOnlyEntityWithSubResources(element)
    }
}
