package jetbrains.jetpass.api.settings;

import jetbrains.jetpass.api.IdItem;

/**
 * A database migration; applied is null when it is not known.
 */
public interface Migration extends IdItem {
    /**
     * A boxed Boolean, so that null can stand for "not known".
     */
    Boolean isApplied();
}
