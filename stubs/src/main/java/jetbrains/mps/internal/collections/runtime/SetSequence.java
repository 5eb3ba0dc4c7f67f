// Stand-in for the language workbench's collections runtime's SetSequence: a set with sequence operations, writing
// through to the set it wraps.
package jetbrains.mps.internal.collections.runtime;

import java.util.Set;

public class SetSequence<T> extends CollectionSequence<T> {
  private SetSequence(Set<T> set) {
    super(set);
  }

  public static <T> SetSequence<T> fromSet(Set<T> set) {
    return new SetSequence<T>(set);
  }
}
