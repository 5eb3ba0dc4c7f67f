// Stand-in for the language workbench's collections runtime's MapSequence: the map itself, read and written through.
package jetbrains.mps.internal.collections.runtime;

import java.util.Map;

public final class MapSequence {
  private MapSequence() {
  }

  public static <K, V> Map<K, V> fromMap(Map<K, V> map) {
    return map;
  }
}
