/*
 * Immutable record of an external hub's URL, its home URL and whether that home URL is available,
 * with all three values set once in the constructor.
 */
package com.jetbrains.bundle.awc.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.jetbrains.annotations.NotNull;

/**
 * Plain getters are not auto-detected, so Jackson takes the JSON keys from the field annotations
 * rather than from getter names.
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE)
public class ExternalHubInfo {

  @JsonProperty("hubUrl")
  @NotNull
  private final String myHubUrl;
  @JsonProperty("hubHomeUrl")
  @NotNull
  private final String myHubHomeUrl;
  @JsonProperty("hubHomeUrlAvailable")
  private final boolean myHubHomeUrlAvailable;

  public ExternalHubInfo(boolean hubHomeUrlAvailable, @NotNull String hubUrl, @NotNull String hubHomeUrl) {
    myHubHomeUrlAvailable = hubHomeUrlAvailable;
    myHubUrl = hubUrl;
    myHubHomeUrl = hubHomeUrl;
  }

  @NotNull
  public String getHubUrl() {
    return myHubUrl;
  }

  @NotNull
  public String getHubHomeUrl() {
    return myHubHomeUrl;
  }

  public boolean isHubHomeUrlAvailable() {
    return myHubHomeUrlAvailable;
  }

  /**
   * These constants repeat the JSON keys, but the Java name hubHomeUrlIsAvailable maps to the key
   * "hubHomeUrlAvailable".
   */
  public interface Property {

    String hubUrl = "hubUrl";
    String hubHomeUrl = "hubHomeUrl";
    String hubHomeUrlIsAvailable = "hubHomeUrlAvailable";
  }
}
