package jetbrains.jetpass.pojo.api;

import java.util.Collections;
import jetbrains.jetpass.api.Alias;
import jetbrains.jetpass.api.IdItem;

/** A plain item with an id a caller sets; it has no former ids. */
public class IdItemImpl implements IdItem {
    /**
     * Null until a caller sets it; nothing here makes one.
     */
    private String id;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    /**
     * Always empty, never null, so callers can loop over it without a check.
     */
    public Iterable<String> getAliasIds() { return Collections.emptyList(); }
    public Iterable<? extends Alias> getAliases() { return Collections.emptyList(); }
}
