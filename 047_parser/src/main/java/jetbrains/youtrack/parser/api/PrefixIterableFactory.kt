/*
 * Declares factories for prefix collections: two that produce traversable collections of one
 * element type, and one that wraps an existing collection with wildcard handling.
 */
package jetbrains.youtrack.parser.api

interface PrefixIterableFactory {
    fun <T> createPrefixTree(): TraversablePrefixCollection<T>

    fun <T> createPrefixTreeExtension(): TraversablePrefixCollection<T>

    fun <N, T> createWildcardPrefixCollection(collection: PrefixCollection<N, T>): PrefixCollection<N, T>
}
