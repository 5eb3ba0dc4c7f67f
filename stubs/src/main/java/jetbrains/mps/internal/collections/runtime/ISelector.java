// Stand-in for the language workbench's collections runtime's ISelector: maps a sequence element to a value.
package jetbrains.mps.internal.collections.runtime;

public interface ISelector<T, R> {
  R select(T t);
}
