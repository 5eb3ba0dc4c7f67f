/*
 * Field and getter names use snake case so the JSON property names Jackson derives from the
 * getters match the OAuth 2.0 token response; e.g. getAccess_token gives access_token. Null fields
 * are left out.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * An OAuth 2.0 access token, as the token endpoint answers.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AccessTokenJSON {
  private String access_token;
  private String token_type;
  /**
   * Lifetime of the access token in seconds, as OAuth 2.0 defines it.
   */
  private Integer expires_in;
  private String refresh_token;
  private String scope;
  /**
   * The OpenID Connect ID token, a JWT, carried next to the OAuth fields.
   */
  private String id_token;

  public String getAccess_token() {
    return access_token;
  }

  public void setAccess_token(String access_token) {
    this.access_token = access_token;
  }

  public String getToken_type() {
    return token_type;
  }

  public void setToken_type(String token_type) {
    this.token_type = token_type;
  }

  public Integer getExpires_in() {
    return expires_in;
  }

  public void setExpires_in(Integer expires_in) {
    this.expires_in = expires_in;
  }

  public String getRefresh_token() {
    return refresh_token;
  }

  public void setRefresh_token(String refresh_token) {
    this.refresh_token = refresh_token;
  }

  public String getScope() {
    return scope;
  }

  public void setScope(String scope) {
    this.scope = scope;
  }

  public String getId_token() {
    return id_token;
  }

  public void setId_token(String id_token) {
    this.id_token = id_token;
  }
}
