package jetbrains.jetpass.dao.api;

import jetbrains.jetpass.api.IdItem;
import jetbrains.jetpass.sequence.Sequence;

/**
 * A DAO whose items have names; getFirstByName returns null when no item has the name.
 */
public interface NamedDAO<I extends IdItem> extends DAO<I> {
    /**
     * A sequence, since several items may share a name; getFirstByName picks one of them.
     */
    Sequence<I> getByName(String name);

    I getFirstByName(String name);
}
