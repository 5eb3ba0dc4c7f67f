package jetbrains.jetpass.api.event;

import java.util.List;

/**
 * A change of a field that refers to other items: what was added and what was removed.
 */
public interface LinkChange extends Change {
    Iterable<? extends LinkData> getAdded();

    Iterable<? extends LinkData> getRemoved();

    /**
     * The same additions and removals as plain strings, beside the LinkData lists.
     */
    List<String> getAddedItems();

    List<String> getRemovedItems();
}
