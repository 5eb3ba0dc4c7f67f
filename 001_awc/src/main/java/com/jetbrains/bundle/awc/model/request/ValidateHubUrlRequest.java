/*
 * JSON body carrying a hub URL to validate and a confirmation flag, bound by Jackson through the
 * ParamNames keys.
 */
package com.jetbrains.bundle.awc.model.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE)
public class ValidateHubUrlRequest {

  public interface ParamNames {

    String url = "url";
    String confirmed = "confirmed";
  }

  @JsonProperty(ParamNames.url)
  private String url;
  /**
   * The Java name differs from its JSON key: the "confirmed" key fills confirmedNotUsingHomeUrl,
   * and a missing key leaves it null.
   */
  @JsonProperty(ParamNames.confirmed)
  private Boolean confirmedNotUsingHomeUrl;

  public String getUrl() {
    return url;
  }

  public Boolean getConfirmedNotUsingHomeUrl() {
    return confirmedNotUsingHomeUrl;
  }

  public void setUrl(final String url) {
    this.url = url;
  }

  public void setConfirmedNotUsingHomeUrl(final Boolean confirmedNotUsingHomeUrl) {
    this.confirmedNotUsingHomeUrl = confirmedNotUsingHomeUrl;
  }
}
