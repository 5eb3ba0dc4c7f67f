package jetbrains.jetpass.dao.api;

import jetbrains.jetpass.api.IdItem;
import jetbrains.jetpass.sequence.Sequence;

/**
 * Reads items of one kind: by id, or all of them as a sequence that can be queried, sorted and
 * paged. get returns null for an unknown or unreadable id.
 */
public interface DAO<I extends IdItem> {
    I get(String id);

    Sequence<I> getAllItems();

    /**
     * Like get, but throws {@link ItemNotFoundException} instead of returning null.
     */
    default I getNotNull(String id) {
        I item = get(id);
        if (item == null) {
            // Unknown and unreadable ids both end up here, so the exception does not tell them
            // apart.
            throw new ItemNotFoundException("Item", id);
        }
        return item;
    }
}
