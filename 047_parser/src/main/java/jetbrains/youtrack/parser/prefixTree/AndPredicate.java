/*
 * Combines predicates with logical AND, returning false at the first non-null predicate that
 * rejects the value.
 */
package jetbrains.youtrack.parser.prefixTree;

import jetbrains.youtrack.parser.api.IPredicate;

public class AndPredicate implements IPredicate {
  private IPredicate[] predicates;

  public AndPredicate(IPredicate... predicates) {
    this.predicates = predicates;
  }

  @Override
  public boolean matches(Object value) {
    for (IPredicate predicate : predicates) {
      // Null entries are skipped, so an empty or all-null array matches every value.
      if (predicate == null) {
        continue;
      }
      if (!predicate.matches(value)) {
        return false;
      }
    }
    return true;
  }
}
