package jetbrains.jetpass.api;

/**
 * An item with a technical id; aliases are the ids it was known by before a merge.
 */
public interface IdItem {
    String getId();

    Iterable<String> getAliasIds();

    Iterable<? extends Alias> getAliases();

    /**
     * The former ids of this item, the same list as {@link #getAliases()}.
     */
    default Iterable<? extends Alias> getHistory() {
        // This only forwards, so overriding getAliases changes getHistory as well.
        return getAliases();
    }
}
