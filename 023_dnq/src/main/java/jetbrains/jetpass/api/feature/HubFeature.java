package jetbrains.jetpass.api.feature;

import jetbrains.jetpass.api.IdItem;

/**
 * A feature that can be switched on and off; the id is the feature key.
 */
public interface HubFeature extends IdItem {
    /**
     * The same value as getId.
     */
    String getKey();

    String getName();

    String getDescription();

    /**
     * When true, switching the feature takes effect only after a restart.
     */
    boolean isRestartRequired();

    boolean isEnabled();
}
