package jetbrains.youtrack.parser.api;

/**
 * Marker type with no methods, used only to tag AST nodes.
 */
public interface IAstNode {
  // mark node
}
