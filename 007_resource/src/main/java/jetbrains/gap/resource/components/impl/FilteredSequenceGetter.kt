/*
 * Exposes a parent's collection property as a sequence. getAll reads the collection, rethrows the
 * cause of reflective errors and converts the result with toSequenceIfNeeded. applySecurity keeps
 * only the elements that meta's filter accepts for the parent, and passes every value through when
 * no filter is set.
 */
package jetbrains.gap.resource.components.impl

import java.lang.reflect.InvocationTargetException
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.SequenceGetter
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.gap.resource.toSequenceIfNeeded
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1
import kotlin.reflect.jvm.javaType
import kotlin.sequences.Sequence

interface FilteredSequenceGetter<ParentType : Entity, Type : Entity> : SequenceGetter<Type> {
    val parent: ParentType
    val property: KProperty1<ParentType, Collection<Type>>
    val meta: MetaData<ParentType, Collection<Type>>

    /**
     * Because returnType unwraps collections, this gives the element class, for example User for
     * Collection<User>.
     */
    val baseType: KClass<out Type> get() = property.returnType.javaType.returnType()

    override fun getAll() =
            try {
                property.get(parent).toSequenceIfNeeded()
            } catch(e: InvocationTargetException) {
                throw e.targetException
            }

    override fun applySecurity(values: Sequence<Type>): Sequence<Type> =
            meta.filter?.let { filter -> values.filter { filter.invoke(parent, it) } } ?: values
}
