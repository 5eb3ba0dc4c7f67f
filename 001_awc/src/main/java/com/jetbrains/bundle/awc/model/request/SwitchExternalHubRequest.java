/*
 * JSON body naming the external hub URL to switch to, plus a confirmed flag, bound by Jackson
 * through the ParamNames keys.
 */
package com.jetbrains.bundle.awc.model.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE)
public class SwitchExternalHubRequest {

  public interface ParamNames {

    String url = "url";
    String confirmed = "confirmed";
  }

  @JsonProperty(ParamNames.url)
  private String url;
  /**
   * Boxed, so a missing key reads as null, distinct from an explicit false.
   */
  @JsonProperty(ParamNames.confirmed)
  private Boolean confirmed;

  public String getUrl() {
    return url;
  }

  public Boolean getConfirmed() {
    return confirmed;
  }

  public void setUrl(final String url) {
    this.url = url;
  }

  public void setConfirmed(final Boolean confirmed) {
    this.confirmed = confirmed;
  }
}
