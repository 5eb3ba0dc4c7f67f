/*
 * Gives access to the named prefix trees, to the key sets of alone-value and filter trees, and to
 * per-tree ordering of values through sort, sortValues or min.
 */
package jetbrains.youtrack.parser.api;

import java.util.Iterator;
import java.util.Map;

import kotlin.sequences.Sequence;

public interface IPrefixTreesData {
  Map<String, PrefixIterable> getPrefixGarden();

  Iterable<String> getAloneValueTreeKeys();

  Iterable<String> getFilterTreeKeys();

  PrefixIterable getTree(String _name);

  <T> Sequence<T> sort(String treeName, Sequence<T> values);

  @Deprecated
  <T> Iterator<T> sortValues(String treeName, Sequence<T> values);

  <T> T min(String treeName, Iterable<T> items);

}
