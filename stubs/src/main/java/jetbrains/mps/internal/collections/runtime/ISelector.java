// Stand-in for the MPS collections runtime's ISelector: maps a sequence element to a value.
package jetbrains.mps.internal.collections.runtime;

public interface ISelector<T, R> {
  R select(T t);
}
