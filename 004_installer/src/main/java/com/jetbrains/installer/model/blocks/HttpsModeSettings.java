/*
 * Holds the TLS connector settings: a secure listen port plus an optional HTTP port that redirects
 * to it, each tagged with a bundle property key and a JSON name. It reports SecureMode.TLS. Both
 * validate and getPorts use the redirect port only while the redirection flag is on.
 */
package com.jetbrains.installer.model.blocks;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.installer.validation.BundlePropertiesValidator;
import com.jetbrains.service.util.SecureMode;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class HttpsModeSettings extends ServerConnectorModeSettings<HttpsModeSettings> {

  public static final String BUNDLE_NON_SECURE_REDIRECT_LISTEN_PORT_PROPERTY = "bundle.tls-redirect-from-http-listen-port";
  public static final String BUNDLE_NON_SECURE_REDIRECT_ENABLED_PROPERTY = "bundle.tls-redirect-from-http";

  public static final String REDIRECTION_FROM_HTTP_FLAG = "redirectionFromHttpFlag";

  /**
   * Tagged with the same bundle.listen-port key as the port in HttpModeSettings.
   */
  @BlockProperty("bundle.listen-port")
  @JsonProperty("secureListenPort")
  private String secureListenPort;

  /**
   * Named nonSecureListenPort in JSON, the same JSON name that HttpModeSettings uses for its port.
   */
  @BlockProperty(BUNDLE_NON_SECURE_REDIRECT_LISTEN_PORT_PROPERTY)
  @JsonProperty("nonSecureListenPort")
  private String nonSecureRedirectListenPort;

  @BlockProperty(BUNDLE_NON_SECURE_REDIRECT_ENABLED_PROPERTY)
  @JsonProperty(REDIRECTION_FROM_HTTP_FLAG)
  private boolean isRedirectionFromHttpEnabled;

  public HttpsModeSettings() {
  }

  public HttpsModeSettings(String secureListenPort, String nonSecureRedirectListenPort, boolean isRedirectionFromHttpEnabled) {
    this.secureListenPort = secureListenPort;
    this.nonSecureRedirectListenPort = nonSecureRedirectListenPort;
    this.isRedirectionFromHttpEnabled = isRedirectionFromHttpEnabled;
  }

  @NotNull
  @Override
  public SecureMode getSecureMode() {
    return SecureMode.TLS;
  }

  @Override
  public void validate(@NotNull BundlePropertiesValidator bundlePropertiesValidator, @NotNull ValidationResult result) {
    bundlePropertiesValidator.validateBundleListenAddressAndPort(getListenAddress(), secureListenPort, result, "secureListenPort");
    // The redirect port is checked only when redirection is on, and the JSON name
    // nonSecureListenPort is passed with it.
    if (isRedirectionFromHttpEnabled) {
      bundlePropertiesValidator.validateBundleListenAddressAndPort(getListenAddress(), nonSecureRedirectListenPort, result, "nonSecureListenPort");
    }
  }

  @NotNull
  @Override
  public Set<String> getPorts() {
    HashSet<String> ports = new HashSet<String>();
    if (secureListenPort != null) {
      ports.add(secureListenPort);
    }
    // Example: secure "8443", redirect "8080" and the flag on give {8443, 8080}, while the flag
    // off gives {8443}. Equal ports collapse to one entry, and a null port adds nothing.
    if (isRedirectionFromHttpEnabled) {
      if (nonSecureRedirectListenPort != null) {
        ports.add(nonSecureRedirectListenPort);
      }
    }
    return ports;
  }

  public String getSecureListenPort() {
    return secureListenPort;
  }

  public void setSecureListenPort(String secureListenPort) {
    this.secureListenPort = secureListenPort;
  }

  public String getNonSecureRedirectListenPort() {
    return nonSecureRedirectListenPort;
  }

  public void setNonSecureRedirectListenPort(String nonSecureRedirectListenPort) {
    this.nonSecureRedirectListenPort = nonSecureRedirectListenPort;
  }

  public boolean isRedirectionFromHttpEnabled() {
    return isRedirectionFromHttpEnabled;
  }

  public void setRedirectionFromHttpEnabled(boolean redirectionFromHttpEnabled) {
    isRedirectionFromHttpEnabled = redirectionFromHttpEnabled;
  }

}
