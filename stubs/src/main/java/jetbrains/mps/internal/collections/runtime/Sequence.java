// Stand-in for the MPS collections runtime's Sequence: a lazy view over an iterable.
package jetbrains.mps.internal.collections.runtime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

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

  public Sequence<T> where(final IWhereFilter<? super T> filter) {
    return new Sequence<T>(() -> {
      List<T> result = new ArrayList<T>();
      for (T t : source) {
        if (filter.accept(t)) {
          result.add(t);
        }
      }
      return result.iterator();
    });
  }

  public T first() {
    Iterator<T> it = source.iterator();
    return it.hasNext() ? it.next() : null;
  }

  @Override
  public Iterator<T> iterator() {
    return source.iterator();
  }
}
