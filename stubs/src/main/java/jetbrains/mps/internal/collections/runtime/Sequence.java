// Stand-in for the MPS collections runtime's Sequence: a lazy view over an iterable.
package jetbrains.mps.internal.collections.runtime;

import java.util.Arrays;
import java.util.Iterator;

public class Sequence<T> implements Iterable<T> {
  private final Iterable<T> source;

  protected Sequence(Iterable<T> source) {
    this.source = source;
  }

  public static <T> Sequence<T> fromIterable(Iterable<T> iterable) {
    return iterable instanceof Sequence ? (Sequence<T>) iterable : new Sequence<T>(iterable);
  }

  @SafeVarargs
  public static <T> Sequence<T> fromArray(T... array) {
    return new Sequence<T>(Arrays.asList(array));
  }

  @Override
  public Iterator<T> iterator() {
    return source.iterator();
  }
}
