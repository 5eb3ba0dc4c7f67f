/*
 * Gives a prefix iterator over a tree, and its node count.
 */
package jetbrains.youtrack.parser.api;

public interface PrefixIterable<T> {
  PrefixIterator<T> prefixIterator();

  int getNodesCount();
}
