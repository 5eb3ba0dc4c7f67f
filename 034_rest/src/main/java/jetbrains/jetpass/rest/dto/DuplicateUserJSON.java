package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import java.util.List;

/**
 * A user of a cluster of duplicates, and the fields that made it one.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DuplicateUserJSON {
  private UserJSON user;
  /**
   * Names of the fields that tied this user to its cluster, as plain strings. The list is null
   * when none were given.
   */
  private List<String> reasonFields;

  public UserJSON getUser() {
    return user;
  }

  public void setUser(UserJSON user) {
    this.user = user;
  }

  public List<String> getReasonFields() {
    return reasonFields;
  }

  public void setReasonFields(List<String> reasonFields) {
    this.reasonFields = reasonFields;
  }
}
