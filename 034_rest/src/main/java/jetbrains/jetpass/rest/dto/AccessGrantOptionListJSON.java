/*
 * Carries the access view's answer; Jackson skips unknown properties on read and leaves out null
 * fields on write.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import java.util.List;

/**
 * Whether a holder has access already, and the ways to grant it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AccessGrantOptionListJSON {
  private Boolean hasAccessAlready;
  /**
   * Holds maps built by AccessSerializers, each with a type key, rather than typed DTOs.
   */
  private List<Object> options;

  public Boolean getHasAccessAlready() {
    return hasAccessAlready;
  }

  public void setHasAccessAlready(Boolean hasAccessAlready) {
    this.hasAccessAlready = hasAccessAlready;
  }

  public List<Object> getOptions() {
    return options;
  }

  public void setOptions(List<Object> options) {
    this.options = options;
  }
}
