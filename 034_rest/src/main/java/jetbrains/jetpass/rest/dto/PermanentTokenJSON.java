/*
 * Carries a permanent token's id, display name and token string through the PermanentToken
 * interface, each returned exactly as set.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.api.authority.auth.PermanentToken;

/**
 * A permanent token of a user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PermanentTokenJSON implements PermanentToken {
  private String id;
  private String name;
  /**
   * Serialized whenever non-null because of NON_NULL inclusion; leave it null to keep the token
   * string out of a response.
   */
  private String token;

  @Override
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }
}
