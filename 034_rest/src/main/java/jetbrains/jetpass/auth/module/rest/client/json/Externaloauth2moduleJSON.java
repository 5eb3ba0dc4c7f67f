/*
 * Jackson data holder that adds OAuth 2.0 client credentials to the shared outside-system module
 * fields, under the same rules for unknown and null properties.
 */
package jetbrains.jetpass.auth.module.rest.client.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.auth.module.rest.client.api.ExternalOAuth2Module;

/**
 * An auth module that logs users in through an OAuth 2.0 server.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Externaloauth2moduleJSON extends ExternalauthmoduleJSON implements ExternalOAuth2Module {
  private String clientId;
  /**
   * Written out like any other field whenever it is non-null, since only nulls are dropped from
   * the JSON.
   */
  private String clientSecret;

  @Override
  public String getClientId() {
    return clientId;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  @Override
  public String getClientSecret() {
    return clientSecret;
  }

  public void setClientSecret(String clientSecret) {
    this.clientSecret = clientSecret;
  }
}
