package jetbrains.jetpass.dao.api;

import jetbrains.jetpass.api.IdItem;

/**
 * A DAO that also creates, changes and deletes items. On delete, the successor, when given, takes
 * over what referred to the deleted item.
 */
public interface MutableDAO<I extends IdItem> extends DAO<I> {
    I create(I item);

    void update(String id, I item);

    void delete(String id);

    /**
     * The item with id successor takes over whatever referred to the deleted item.
     */
    void delete(String id, String successor);

    void addListener(Listener<I> listener);

    void removeListener(Listener<I> listener);
}
