package jetbrains.jetpass.api.settings;

/**
 * The Jabber server that notifications are sent through.
 */
public interface JabberSettings extends Settings {
    boolean isEnabled();

    String getHost();

    int getPort();

    String getServiceName();

    boolean isSASLEnabled();

    /**
     * This login and password are for the Jabber server, not for hub users.
     */
    String getLogin();

    String getPassword();
}
