/*
 * Carries one nullable confirm flag for two-factor setup as JSON; a null flag is left out of the
 * output and unknown input properties are ignored.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Whether to set up two-factor authentication to be confirmed.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Setup2FAJSON {
  private Boolean confirm;

  public Boolean getConfirm() {
    return confirm;
  }

  public void setConfirm(Boolean confirm) {
    this.confirm = confirm;
  }
}
