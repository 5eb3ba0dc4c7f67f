/*
 * Filters a sequence with an optional predicate, returning the sequence unchanged when the
 * predicate is null.
 */
package jetbrains.youtrack.parser.api

fun <T> Sequence<T>.filterWith(predicate: IPredicate<in T>?) =
  predicate?.let { filter(predicate::matches) } ?: this
