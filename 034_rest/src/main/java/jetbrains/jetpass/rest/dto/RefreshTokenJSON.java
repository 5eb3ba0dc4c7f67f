/*
 * Holds a refresh token's id and the services in its scope behind the RefreshToken interface.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.api.Service;
import jetbrains.jetpass.api.authority.auth.RefreshToken;

/**
 * A refresh token of a user, with the services it reaches.
 */
@SuppressWarnings("unchecked")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RefreshTokenJSON implements RefreshToken {
  private String id;
  private Iterable<ServiceJSON> scope;

  @Override
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  @Override
  public Iterable<Service> getScope() {
    // Iterable<ServiceJSON> is cast through Iterable<?> to Iterable<Service>. The same object, or
    // null, is returned, and its elements are not checked.
    return (Iterable<Service>) (Iterable<?>) scope;
  }

  public void setScope(Iterable<ServiceJSON> scope) {
    this.scope = scope;
  }
}
