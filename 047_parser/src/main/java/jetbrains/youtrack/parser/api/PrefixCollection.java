/*
 * Changeable prefix tree: addValue files a value under a key, and removeValues drops values by key
 * with an optional filter.
 */
package jetbrains.youtrack.parser.api;

import org.jetbrains.annotations.Nullable;

public interface PrefixCollection<N, T> extends PrefixIterable<T> {
  IPrefixTreeNode<N> addValue(CharSequence key, N aloneValue);

  IPrefixTreeNode<N> addValue(CharIterable key, N aloneValue);

  Iterable<N> removeValues(CharIterable key, @Nullable IPredicate<N> valueFilter);
}
