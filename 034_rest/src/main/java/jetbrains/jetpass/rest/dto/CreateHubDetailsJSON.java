package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Whether a hub account may be made from the credentials of a login, or why not.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CreateHubDetailsJSON {
  /**
   * Null is not false here; callers must handle a missing flag themselves.
   */
  private Boolean allowed;
  /**
   * An identifier string, not a message. It is left out of the JSON when null.
   */
  private String errorId;

  public Boolean getAllowed() {
    return allowed;
  }

  public void setAllowed(Boolean allowed) {
    this.allowed = allowed;
  }

  public String getErrorId() {
    return errorId;
  }

  public void setErrorId(String errorId) {
    this.errorId = errorId;
  }
}
