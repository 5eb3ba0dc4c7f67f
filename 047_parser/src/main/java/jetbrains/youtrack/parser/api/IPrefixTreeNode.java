package jetbrains.youtrack.parser.api;

/**
 * Marker type with no methods, returned when a value is added to a prefix tree.
 */
public interface IPrefixTreeNode<T> {
  // mark node
}
