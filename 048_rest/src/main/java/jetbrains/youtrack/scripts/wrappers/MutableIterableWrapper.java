package jetbrains.youtrack.scripts.wrappers;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The values of a many-valued property as a script changes them: what it added and what it removed. */
public class MutableIterableWrapper<T> implements Iterable<T> {
  private final Set<T> values = new LinkedHashSet<>();
  private final List<T> added = new ArrayList<>();
  private final List<T> removed = new ArrayList<>();

  public MutableIterableWrapper(Iterable<? extends T> values) {
    for (T value : values) {
      this.values.add(value);
    }
  }

  public void add(T value) {
    // A value removed earlier and then added back cancels out instead of showing in both lists.
    // Adding a value already held records nothing.
    if (values.add(value) && !removed.remove(value)) {
      added.add(value);
    }
  }

  public void remove(T value) {
    // In the same way, removing a value added earlier undoes the addition: start with {A}, add B,
    // remove B, and no change is left.
    if (values.remove(value) && !added.remove(value)) {
      removed.add(value);
    }
  }

  public java.util.Iterator<T> iterator() {
    return values.iterator();
  }

  public ChangedIterable getChanges() {
    return new ChangedIterable(added, removed);
  }

  /** The values added and removed; null when there are none. */
  public static class ChangedIterable {
    private final List<?> added;
    private final List<?> removed;

    public ChangedIterable(List<?> added, List<?> removed) {
      // These are the wrapper's own lists, not copies. An empty list becomes null, so callers test
      // for null rather than emptiness.
      this.added = added.isEmpty() ? null : added;
      this.removed = removed.isEmpty() ? null : removed;
    }

    public Iterable<?> getAdded() {
      return added;
    }

    public Iterable<?> getRemoved() {
      return removed;
    }
  }
}
