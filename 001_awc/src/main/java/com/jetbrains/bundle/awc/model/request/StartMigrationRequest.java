/*
 * JSON body with a single confirmed flag, filled only by Jackson through the field annotation
 * because there is no setter; a missing key leaves it null.
 */
package com.jetbrains.bundle.awc.model.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE)
public class StartMigrationRequest {

  public interface ParamNames {
    String confirmed = "confirmed";
  }

  @JsonProperty(ParamNames.confirmed)
  private Boolean confirmed;

  public Boolean getConfirmed() {
    return confirmed;
  }
}
