package jetbrains.jetpass.client.hub;

import com.intellij.hub.auth.basic.BasicAuthToken;
import com.intellij.hub.auth.oauth2.consumer.TokenHolder;

import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;

import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.client.oauth2.OAuth2Client;

/**
 * A client of one hub, at the URL given; its REST API lies under "api/rest".
 */
public class HubClient {
  private final String hubUrl;
  private final Client client;

  public HubClient(String hubUrl, Client client) {
    this.hubUrl = hubUrl;
    this.client = client;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Makes clients of hubs, one HTTP client shared by them.
   */
  public static class Builder {
    /**
     * One HTTP client is made per builder and shared by every HubClient it builds.
     */
    private final Client client = ClientBuilder.newClient();

    public HubClient build(String hubUrl) {
      return new HubClient(hubUrl, client);
    }
  }

  /**
   * The hub's OAuth 2.0 server, under "api/rest/oauth2".
   */
  public OAuth2Client getOAuthClient() {
    // The server URI is "<hubUrl>/api/rest/oauth2", so the endpoints become ".../oauth2/auth" and
    // ".../oauth2/token".
    return OAuth2Client.Companion.builder(client).authServerURI(getRestResource().path("oauth2").getUri().toString()).build();
  }

  public String getHubUrl() {
    return hubUrl;
  }

  /**
   * A new target on every call, so callers can add paths without affecting one another.
   */
  public WebTarget getRestResource() {
    return client.target(hubUrl).path("api/rest");
  }

  /**
   * Anonymous access.
   */
  public BaseAccountsClient getAccountsClient() {
    return new BaseAccountsClient(getRestResource(), null);
  }

  public BaseAccountsClient getAccountsClient(TokenHolder tokenHolder) {
    return new BaseAccountsClient(getRestResource(), tokenHolder);
  }

  /**
   * Access as a service: a token from the hub's OAuth 2.0 client-credentials grant, signed in with
   * the service's id and secret at the first call.
   */
  public BaseAccountsClient getAccountsClient(String serviceId, String serviceSecret) {
    return getAccountsClient(new TokenHolder() {
      private String header;

      // Synchronized so that concurrent first calls fetch a single token.
      @Override
      public synchronized String getAuthorizationHeader() {
        // The token is fetched once, at the first call, and the same header is reused by every
        // later call.
        if (header == null) {
          // The service's id and secret go as HTTP Basic credentials, and the grant type goes in
          // the form.
          Map<?, ?> answer = getRestResource().path("oauth2/token").request(MediaType.APPLICATION_JSON_TYPE)
              .header("Authorization", new BasicAuthToken(serviceId, serviceSecret).getAuthorizationHeader())
              .post(Entity.form(new Form("grant_type", "client_credentials")), Map.class);
          header = "Bearer " + answer.get("access_token");
        }
        return header;
      }
    });
  }
}
