package jetbrains.jetpass.auth.module.rest.client.api;

/**
 * An auth module that checks a login and password by a request to the outside system.
 */
public interface ExternalPasswordAuthModule extends ExternalAuthModule {
    /**
     * The request sent to check a login, and the path to the auth id in the response.
     */
    String getRequestTemplate();

    String getResponseAuthIdPath();
}
