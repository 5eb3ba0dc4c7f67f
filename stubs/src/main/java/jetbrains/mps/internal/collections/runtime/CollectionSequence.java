// Stand-in for the language workbench's collections runtime's CollectionSequence: a collection with sequence
// operations, writing through to the collection it wraps.
package jetbrains.mps.internal.collections.runtime;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

public class CollectionSequence<T> extends AbstractCollection<T> {
  private final Collection<T> collection;

  protected CollectionSequence(Collection<T> collection) {
    this.collection = collection;
  }

  public static <T> CollectionSequence<T> fromCollection(Collection<T> collection) {
    return new CollectionSequence<T>(collection);
  }

  public CollectionSequence<T> addElement(T element) {
    collection.add(element);
    return this;
  }

  public CollectionSequence<T> addSequence(Iterable<? extends T> elements) {
    for (T t : elements) {
      collection.add(t);
    }
    return this;
  }

  public Sequence<T> where(IWhereFilter<? super T> filter) {
    return Sequence.fromIterable(collection).where(filter);
  }

  @Override
  public Iterator<T> iterator() {
    return collection.iterator();
  }

  @Override
  public int size() {
    return collection.size();
  }
}
