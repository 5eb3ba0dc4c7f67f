/*
 * Copies properties from a source entity onto this one. Each step is guarded by the source's
 * provides check, so properties it does not provide are left untouched. Plain values are set
 * directly, nested entities are merged through updateFrom, and collections are cleared and
 * refilled in place. Reflection errors are unwrapped so the real cause propagates.
 */
package jetbrains.gap.resource

import java.lang.reflect.InvocationTargetException
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1
import kotlin.sequences.Sequence

@Suppress("UNCHECKED_CAST")
fun <Source : Entity, Type> Source.apply(that: Entity, property: KMutableProperty1<Source, Type>, body:  (Source) -> Type) {
    if (that.provides(property)) {
        wrapReflectionInvocation {
            property.set(this, body(that as Source))
        }
    }
}

@Suppress("UNCHECKED_CAST")
fun <Source : Entity, Type : Entity> Source.update(that: Entity, property: KProperty1<Source, Type>) {
    if (that.provides(property)) {
        wrapReflectionInvocation {
            property.get(this).updateFrom(property.get(that as Source))
        }
    }
}


fun <Source : Entity, Type : Entity> Source.applyCollection(that: Entity, property: KProperty1<Source, Collection<Type>>, body: (Source) -> Collection<Type>) {
    if (that.provides(property)) {
        // the entity's collection is a live one that takes changes, whatever type the property shows
        @Suppress("UNCHECKED_CAST")
        val value = wrapReflectionInvocation { property.get(this) } as MutableCollection<Type>
        @Suppress("UNCHECKED_CAST")
        val target = body(that as Source)
        // Clearing and then adding replaces the contents instead of merging them, while the
        // collection object itself stays the same.
        value.clear()
        value.addAll(target)
    }
}

@Suppress("UNCHECKED_CAST")
fun <Source : Entity, Type> Source.apply(that: Entity, property: KMutableProperty1<Source, Type>) {
    if (that.provides(property)) {
        wrapReflectionInvocation {
            val value = property.get(that as Source)
            property.set(this, value)
        }
    }
}

// unwraps exceptions thrown by reflective calls
inline fun <R> wrapReflectionInvocation(invokable: () -> R): R {
    try {
        return invokable()
    } catch (e: InvocationTargetException) {
        throw e.targetException
    }
}

/**
 * Returns the receiver itself when it is already a Sequence, and otherwise wraps it with
 * asSequence.
 */
fun <T> Iterable<T>.toSequenceIfNeeded() = this as? Sequence<T> ?: this.asSequence()
