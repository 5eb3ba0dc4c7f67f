/*
 * Supplies one value on demand; select may return null.
 */
package jetbrains.youtrack.parser.api;

import org.jetbrains.annotations.Nullable;

public interface IValueSelector<S> {
  @Nullable
  S select();
}
