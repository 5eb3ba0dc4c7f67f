// Stand-in for the language workbench's collections runtime's IVisitor: an action run on each element.
package jetbrains.mps.internal.collections.runtime;

public interface IVisitor<T> {
  void visit(T t);
}
