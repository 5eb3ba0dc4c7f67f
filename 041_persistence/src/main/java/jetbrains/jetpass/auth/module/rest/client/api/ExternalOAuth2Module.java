package jetbrains.jetpass.auth.module.rest.client.api;

/**
 * An auth module that logs users in through an OAuth 2.0 server.
 */
public interface ExternalOAuth2Module extends ExternalAuthModule {
    /**
     * The client credentials the hub presents to the OAuth 2.0 server.
     */
    String getClientId();

    String getClientSecret();
}
