/*
 * Holds the REST root target and the token holder of one account, and hands out resource clients
 * that share both; each getter makes a new client.
 */
package jetbrains.jetpass.client.accounts;

import com.intellij.hub.auth.oauth2.consumer.TokenHolder;

import javax.ws.rs.client.WebTarget;

/**
 * The hub's REST API ("api/rest") as one account (anonymous, a user or a service) sees it.
 */
public class BaseAccountsClient {
  private final WebTarget rootResource;
  /**
   * Null means anonymous calls, and HubResourceClient then sends no Authorization header.
   */
  private final TokenHolder tokenHolder;

  public BaseAccountsClient(WebTarget rootResource, TokenHolder tokenHolder) {
    this.rootResource = rootResource;
    this.tokenHolder = tokenHolder;
  }

  public WebTarget getRootResource() {
    return rootResource;
  }

  public TokenHolder getTokenHolder() {
    return tokenHolder;
  }

  public ServiceClient getServiceClient() {
    return new ServiceClient(rootResource, tokenHolder);
  }

  public SettingClient getSettingsClient() {
    return new SettingClient(rootResource, tokenHolder);
  }

  public ImportClient getImportClient() {
    return new ImportClient(rootResource, tokenHolder);
  }
}
