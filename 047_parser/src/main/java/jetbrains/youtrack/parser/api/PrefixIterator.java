/*
 * Cursor into a prefix tree: move takes a prefix and returns a boolean, then getValues and
 * getDescendantValues yield values, and the filter may be null.
 */
package jetbrains.youtrack.parser.api;

import kotlin.sequences.Sequence;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PrefixIterator<T> {
  boolean move(@NotNull CharIterable prefix);

  @NotNull
  public Sequence<T> getValues(@Nullable IPredicate<T> filter);

  @NotNull
  public Sequence<T> getDescendantValues(@Nullable IPredicate<T> filter);
}
