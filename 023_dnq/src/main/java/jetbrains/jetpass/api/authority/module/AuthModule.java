package jetbrains.jetpass.api.authority.module;

import jetbrains.jetpass.api.IdItem;

/**
 * A way to log in to the hub: the built-in password module or an external one.
 */
public interface AuthModule extends IdItem {
    String getName();

    /** Null when not given: an update keeps the stored flag, as with each module's own flags. */
    Boolean isDisabled();
}
