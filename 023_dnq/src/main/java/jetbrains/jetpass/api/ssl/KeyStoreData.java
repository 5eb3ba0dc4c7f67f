package jetbrains.jetpass.api.ssl;

/**
 * The content of a key store: its bytes in Base64 and its password.
 */
public interface KeyStoreData {
    String getBytes();

    /**
     * Opens the store held in getBytes; neither value can be used alone.
     */
    String getPassword();
}
