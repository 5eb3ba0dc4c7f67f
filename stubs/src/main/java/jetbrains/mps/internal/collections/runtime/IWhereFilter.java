// Stand-in for the language workbench's collections runtime's IWhereFilter: a predicate over sequence elements.
package jetbrains.mps.internal.collections.runtime;

public interface IWhereFilter<T> {
  boolean accept(T t);
}
