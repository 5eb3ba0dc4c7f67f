/*
 * Exposes a traversal that hands a callback each character sequence paired with an iterable of
 * elements.
 */
package jetbrains.youtrack.parser.api

interface TraversablePrefixIterable<T> {
    fun traverse(f: (CharSequence, Iterable<T>) -> Unit)
}
