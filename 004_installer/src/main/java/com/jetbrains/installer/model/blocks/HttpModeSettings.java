/*
 * Holds the plain HTTP connector settings with SecureMode.DISABLE: one listen port, tagged with
 * bundle.listen-port and named nonSecureListenPort in JSON. Validation checks that port together
 * with the inherited listen address, and getPorts reports it.
 */
package com.jetbrains.installer.model.blocks;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.installer.validation.BundlePropertiesValidator;
import com.jetbrains.service.util.SecureMode;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class HttpModeSettings extends ServerConnectorModeSettings<HttpModeSettings> {

  @BlockProperty("bundle.listen-port")
  @JsonProperty("nonSecureListenPort")
  private String nonSecureListenPort;

  public HttpModeSettings () {
  }

  public HttpModeSettings(String nonSecureListenPort) {
    this.nonSecureListenPort = nonSecureListenPort;
  }

  @NotNull
  @Override
  public SecureMode getSecureMode() {
    return SecureMode.DISABLE;
  }

  public String getNonSecureListenPort() {
    return nonSecureListenPort;
  }

  public void setNonSecureListenPort(String nonSecureListenPort) {
    this.nonSecureListenPort = nonSecureListenPort;
  }

  @Override
  public void validate(@NotNull BundlePropertiesValidator bundlePropertiesValidator, @NotNull ValidationResult result) {
    // Passes the field's JSON name, the same one as in its JsonProperty, as the last argument.
    bundlePropertiesValidator.validateBundleListenAddressAndPort(getListenAddress(), nonSecureListenPort, result, "nonSecureListenPort");
  }

  @NotNull
  @Override
  public Set<String> getPorts() {
    HashSet<String> ports = new HashSet<String>();
    // An unset port adds nothing, so the set is empty rather than holding null.
    if (nonSecureListenPort != null) {
      ports.add(nonSecureListenPort);
    }
    return ports;
  }
}
