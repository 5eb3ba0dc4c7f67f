/*
 * Combines PrefixCollection, with both type parameters set to T, and TraversablePrefixIterable
 * into one interface.
 */
package jetbrains.youtrack.parser.api

interface TraversablePrefixCollection<T> : PrefixCollection<T, T>, TraversablePrefixIterable<T>
