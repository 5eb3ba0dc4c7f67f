/*
 * Adds a list of scopes to a HubFeatureJSON, naming the authority holders the feature is limited
 * to.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.api.feature.ScopedFeature;

/**
 * A feature turned on for some users, groups or services.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ScopedFeatureJSON extends HubFeatureJSON implements ScopedFeature {
  /**
   * Elements are typed AuthorityHolderJSON, so the list can hold subclasses such as
   * ProjectTeamJSON; it is returned as stored, with no cast.
   */
  private Iterable<AuthorityHolderJSON> scopes;

  @Override
  public Iterable<AuthorityHolderJSON> getScopes() {
    return scopes;
  }

  public void setScopes(Iterable<AuthorityHolderJSON> scopes) {
    this.scopes = scopes;
  }
}
