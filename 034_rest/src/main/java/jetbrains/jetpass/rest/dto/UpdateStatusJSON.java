/*
 * Wraps at most one UpdateStatusInfoJSON; with NON_NULL a null update is dropped, which can leave
 * the JSON object empty.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.api.settings.UpdateStatus;

/**
 * Whether a newer version of the hub is out.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UpdateStatusJSON implements UpdateStatus {
  private UpdateStatusInfoJSON update;

  /**
   * Returns the concrete JSON class rather than the interface type.
   */
  @Override
  public UpdateStatusInfoJSON getUpdate() {
    return update;
  }

  public void setUpdate(UpdateStatusInfoJSON update) {
    this.update = update;
  }
}
