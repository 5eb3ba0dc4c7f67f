/*
 * Adapts PrefixIterator.getValues to return a plain Iterator over the same Sequence.
 */
package jetbrains.youtrack.parser.api;

import java.util.Iterator;

import org.jetbrains.annotations.Nullable;

public class PrefixIteratorUtil {

  @Deprecated
  public static <P> Iterator<P> getValues(PrefixIterator<P> prefixIterator,
                                          @Nullable IPredicate<P> filter) {
    // The filter is passed through unchanged, including null.
    return prefixIterator.getValues(filter).iterator();
  }
}
