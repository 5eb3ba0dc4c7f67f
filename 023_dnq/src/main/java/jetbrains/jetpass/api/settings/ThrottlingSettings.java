package jetbrains.jetpass.api.settings;

/**
 * How failed logins slow down and block a client.
 */
public interface ThrottlingSettings extends Settings {
    int getRequestRateThreshold();

    int getRequestRateCheckInterval();

    String getOverrideToken();

    /**
     * Both block lengths are counted in minutes.
     */
    int getBlockedPermanentlyMinutes();

    int getBlockedTemporarilyMinutes();

    Iterable<String> getTrustedKeys();
}
