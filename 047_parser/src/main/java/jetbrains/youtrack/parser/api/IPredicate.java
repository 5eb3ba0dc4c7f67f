/*
 * Single-method test used to filter values, such as prefix tree values.
 */
package jetbrains.youtrack.parser.api;

public interface IPredicate<T> {
  boolean matches(T t);
}
