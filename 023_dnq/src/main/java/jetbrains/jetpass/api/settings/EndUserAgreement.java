package jetbrains.jetpass.api.settings;

/**
 * The agreement users must accept before using the server.
 */
public interface EndUserAgreement {
    boolean isEnabled();

    String getText();

    String getUrl();

    /**
     * EndUserAgreementConsent records the same pair of versions.
     */
    int getMajorVersion();

    int getMinorVersion();

    boolean isRequiredForREST();
}
