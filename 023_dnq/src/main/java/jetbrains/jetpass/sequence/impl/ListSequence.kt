/*
 * Wraps any iterable as a hub sequence; query and order come from the base class, so only blank
 * queries pass.
 */
package jetbrains.jetpass.sequence.impl

import jetbrains.jetpass.sequence.BaseSequence

/**
 * A sequence over items already read into memory.
 */
open class ListSequence<T>(val items: Iterable<T>) : BaseSequence<T>() {

    override fun iterator(): Iterator<T> = items.iterator()

    override fun size(): Int = if (items is Collection<*>) items.size else count()
}

/**
 * An iterable that is already a hub sequence is returned as it is, not wrapped again.
 */
fun <T> Iterable<T>.asHubSequence(): jetbrains.jetpass.sequence.Sequence<T> =
    this as? jetbrains.jetpass.sequence.Sequence<T> ?: ListSequence(this)
