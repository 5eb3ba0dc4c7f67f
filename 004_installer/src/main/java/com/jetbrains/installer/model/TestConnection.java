/*
 * Carries the settings for a connection test: base URL, listen address, plain and secure ports,
 * secure mode, redirect and old-certificate flags, and the secure content. Jackson binds it
 * through field annotations, whose JSON names differ in places. Unknown properties are ignored.
 */
package com.jetbrains.installer.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TestConnection {

  /**
   * The JSON name baseUrl fills url.
   */
  @JsonProperty("baseUrl")
  private String url;

  /**
   * Ports stay strings; nothing here parses them or checks their range.
   */
  @JsonProperty("nonSecureListenPort")
  private String nonSecureListenPort;

  @JsonProperty("listenAddress")
  private String listenAddress;

  @JsonProperty("secureMode")
  private String secureMode;

  @JsonProperty("secureListenPort")
  private String secureListenPort;

  /**
   * The JSON name redirectionFromHttpFlag fills this field.
   */
  @JsonProperty("redirectionFromHttpFlag")
  private boolean redirectionFromHttpEnabled;

  /**
   * The concrete subclass is picked from the secureContentType property that SecureContent
   * declares.
   */
  @JsonProperty("secureContent")
  private SecureContent secureContent;

  @JsonProperty("useOldServerCertFlag")
  private boolean useOldServerCertFlag;

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getNonSecureListenPort() {
    return nonSecureListenPort;
  }

  public void setNonSecureListenPort(String nonSecureListenPort) {
    this.nonSecureListenPort = nonSecureListenPort;
  }

  public String getListenAddress() {
    return listenAddress;
  }

  public void setListenAddress(String listenAddress) {
    this.listenAddress = listenAddress;
  }


  public String getSecureMode() {
    return secureMode;
  }

  public void setSecureMode(String secureMode) {
    this.secureMode = secureMode;
  }

  public String getSecureListenPort() {
    return secureListenPort;
  }

  public void setSecureListenPort(String secureListenPort) {
    this.secureListenPort = secureListenPort;
  }

  public SecureContent getSecureContent() {
    return secureContent;
  }

  public void setSecureContent(SecureContent secureContent) {
    this.secureContent = secureContent;
  }

  public boolean isRedirectionFromHttpEnabled() {
    return redirectionFromHttpEnabled;
  }

  public void setRedirectionFromHttpEnabled(boolean redirectionFromHttpEnabled) {
    this.redirectionFromHttpEnabled = redirectionFromHttpEnabled;
  }

  public boolean isUseOldServerCertFlag() {
    return useOldServerCertFlag;
  }

  public void setUseOldServerCertFlag(boolean useOldServerCertFlag) {
    this.useOldServerCertFlag = useOldServerCertFlag;
  }
}
