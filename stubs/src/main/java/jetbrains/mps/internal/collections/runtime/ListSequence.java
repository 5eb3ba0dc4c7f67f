// Stand-in for the language workbench's collections runtime's ListSequence: a list with sequence operations,
// writing through to the list it wraps.
package jetbrains.mps.internal.collections.runtime;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;

public class ListSequence<T> extends AbstractList<T> {
  private final List<T> list;

  private ListSequence(List<T> list) {
    this.list = list;
  }

  public static <T> ListSequence<T> fromList(List<T> list) {
    return list instanceof ListSequence ? (ListSequence<T>) list : new ListSequence<T>(list);
  }

  /** The list with the values added to it, as a sequence. */
  public static <T> ListSequence<T> fromListWithValues(List<T> list, Iterable<? extends T> values) {
    return fromList(list).addSequence(values);
  }

  @SafeVarargs
  public static <T> ListSequence<T> fromListAndArray(List<T> list, T... values) {
    return fromListWithValues(list, Arrays.asList(values));
  }

  public ListSequence<T> addSequence(Iterable<? extends T> elements) {
    for (T t : elements) {
      list.add(t);
    }
    return this;
  }

  public ListSequence<T> addElement(T element) {
    list.add(element);
    return this;
  }

  public T removeLastElement() {
    return list.remove(list.size() - 1);
  }

  public T last() {
    return list.get(list.size() - 1);
  }

  public T setElement(int index, T element) {
    return list.set(index, element);
  }

  public int count() {
    return list.size();
  }

  public boolean isNotEmpty() {
    return !list.isEmpty();
  }

  public void visitAll(IVisitor<? super T> visitor) {
    for (T t : list) {
      visitor.visit(t);
    }
  }

  public boolean any(IWhereFilter<? super T> filter) {
    for (T t : list) {
      if (filter.accept(t)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public T get(int index) {
    return list.get(index);
  }

  @Override
  public T set(int index, T element) {
    return list.set(index, element);
  }

  @Override
  public void add(int index, T element) {
    list.add(index, element);
  }

  @Override
  public T remove(int index) {
    return list.remove(index);
  }

  @Override
  public int size() {
    return list.size();
  }
}
