/*
 * Combines predicates with logical OR: a value matches when at least one non-null predicate, tried
 * in constructor order, accepts it.
 */
package jetbrains.youtrack.parser.prefixTree;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.youtrack.parser.api.IPredicate;

public class OrPredicate implements IPredicate {
  private List<IPredicate> predicates = ListSequence.fromList(new ArrayList<IPredicate>());

  public OrPredicate(IPredicate... predicates) {
    // Null arguments are kept in the list and only passed over at match time.
    ListSequence.fromList(this.predicates).addSequence(Sequence.fromIterable(Sequence.fromArray(predicates)));
  }

  @Override
  public boolean matches(final Object value) {
    return ListSequence.fromList(predicates).any(new IWhereFilter<IPredicate>() {
      @Override
      public boolean accept(IPredicate p) {
        // Null entries never accept, so an empty or all-null predicate list yields false, the
        // opposite of AndPredicate.
        return p != null && p.matches(value);
      }
    });
  }
}
