// Stand-in for the language workbench's collections runtime's Sequence: a lazy view over an iterable.
package jetbrains.mps.internal.collections.runtime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Wraps an iterable and passes its iterator straight through, but where and select build a full
 * result list over the whole source each time an iterator is asked for, unlike the library's
 * sequences, which filter and map one element at a time as iteration advances.
 */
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

  public <R> Sequence<R> select(final ISelector<? super T, ? extends R> selector) {
    return new Sequence<R>(() -> {
      List<R> result = new ArrayList<R>();
      for (T t : source) {
        result.add(selector.select(t));
      }
      return result.iterator();
    });
  }

  public static <T> Sequence<T> singleton(T element) {
    return new Sequence<T>(Collections.singletonList(element));
  }

  /** The elements of both, each once, in the order they first come. */
  public Sequence<T> union(final Iterable<? extends T> other) {
    return new Sequence<T>(() -> {
      Set<T> result = new LinkedHashSet<T>();
      for (T t : source) {
        result.add(t);
      }
      for (T t : other) {
        result.add(t);
      }
      return result.iterator();
    });
  }

  public boolean all(IWhereFilter<? super T> filter) {
    for (T t : source) {
      if (!filter.accept(t)) {
        return false;
      }
    }
    return true;
  }

  public boolean isEmpty() {
    return !source.iterator().hasNext();
  }

  public boolean contains(Object element) {
    for (T t : source) {
      if (Objects.equals(t, element)) {
        return true;
      }
    }
    return false;
  }

  public ListSequence<T> toListSequence() {
    return ListSequence.fromListWithValues(new ArrayList<T>(), source);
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
