package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.api.authority.auth.ApprovedScope;

/**
 * Services a user allowed a client to reach on the user's behalf.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ApprovedScopeJSON implements ApprovedScope {
  /**
   * Only the id is carried; other properties in the input are dropped, because unknown properties
   * are ignored.
   */
  private String id;

  @Override
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }
}
