/*
 * Holds a single flag, serialized under the JSON key "isStarting".
 */
package com.jetbrains.bundle.starting_page.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE)
public class BundleState {
  private boolean isStarting;

  /**
   * Without this annotation, Jackson would name this is-getter's property "starting".
   */
  @JsonProperty("isStarting")
  public boolean isStarting() {
    return isStarting;
  }

  public void setIsStarting(boolean isStarting) {
    this.isStarting = isStarting;
  }
}
