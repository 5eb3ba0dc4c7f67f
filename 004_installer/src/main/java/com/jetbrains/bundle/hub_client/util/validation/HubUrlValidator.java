package com.jetbrains.bundle.hub_client.util.validation;

import com.jetbrains.bundle.hub_client.util.HubClientProvider;
import com.jetbrains.bundle.hub_client.util.HubUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.ws.rs.core.MediaType;

import jetbrains.jetpass.client.accounts.ServiceClient;
import jetbrains.jetpass.client.hub.HubClient;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Checks a hub URL that a user gives, and the hub behind it, over the hub's REST API.
 */
public class HubUrlValidator {
  private final HubClientProvider hubClientProvider;
  /**
   * When true, only https hub URLs pass.
   */
  private final boolean securedBaseUrl;
  private final String productName;

  public HubUrlValidator(@NotNull HubClientProvider hubClientProvider, boolean securedBaseUrl, @Nullable String productName) {
    this.hubClientProvider = hubClientProvider;
    this.securedBaseUrl = securedBaseUrl;
    this.productName = productName;
  }

  /**
   * The URL must be an absolute http(s) URL, and https when the product's own base URL is; with
   * checkHub, a hub must answer there. Returns the URL trimmed and without trailing slashes; errors
   * go to the result under the field given.
   */
  public String validate(@Nullable String url, @NotNull ValidationResult result, @Nullable String field, boolean checkHub) {
    if (url == null || url.trim().isEmpty()) {
      result.addError(ValidationResult.Error.INVALID_HUB_URL, field, "Hub URL must not be empty");
      // The input comes back unchanged, which may be null or blank.
      return url;
    }
    // Trims spaces and strips every trailing slash, so a URL ending in "//" loses both.
    String hubUrl = url.trim().replaceAll("/+$", "");
    try {
      URL parsed = new URL(hubUrl);
      // && binds tighter than ||: the URL fails when its protocol is neither http nor https, or
      // when its host is empty.
      if (!"http".equals(parsed.getProtocol()) && !"https".equals(parsed.getProtocol()) || parsed.getHost().isEmpty()) {
        throw new MalformedURLException("not an http or https URL");
      }
      if (securedBaseUrl && !"https".equals(parsed.getProtocol())) {
        result.addError(ValidationResult.Error.INVALID_HUB_URL, field,
            String.format("%s uses HTTPS, so the hub URL must use HTTPS too", productName != null ? productName : "The product"));
        // Returns without contacting the hub.
        return hubUrl;
      }
    } catch (MalformedURLException e) {
      result.addError(ValidationResult.Error.INVALID_HUB_URL, field, "Hub URL must be an absolute http or https URL: " + url);
      // The message shows the input as given, not the trimmed URL.
      return hubUrl;
    }
    if (checkHub) {
      try {
        // Any failure, a TLS trust failure included, counts as no hub answering; the public
        // settings are read without credentials.
        readPublicSettings(hubClientProvider.getHubClient(hubUrl));
      } catch (Exception e) {
        result.addError(ValidationResult.Error.HUB_IS_NOT_AVAILABLE, field, "No hub answers at " + hubUrl + ": " + e.getMessage());
      }
    }
    return hubUrl;
  }

  /**
   * The hub's licence must be valid: a hub without licence settings or without a key, a key the
   * hub could not verify, or one it refuses, is an error.
   */
  public void validateLicense(@NotNull HubClient hubClient, @NotNull ServiceClient serviceClient, @NotNull ValidationResult result,
                              @Nullable String field) {
    try {
      // The request carries the service's token, and the fields parameter limits the answer to the
      // key and the invalidity reason.
      Map<?, ?> license = hubClient.getRestResource().path("settings/license")
          .queryParam("fields", "licenseKey,licenseInfo(invalidityReason)")
          .request(MediaType.APPLICATION_JSON_TYPE)
          .header("Authorization", serviceClient.getTokenHolder().getAuthorizationHeader())
          .get(Map.class);
      Object key = license.get("licenseKey");
      Object info = license.get("licenseInfo");
      // No key or an empty key: no licence key; licenseInfo not an object: unreadable; else its
      // invalidityReason, where null means valid. E.g. {"licenseKey":"k","licenseInfo":{}} passes.
      Object reason = key == null || key.toString().isEmpty() ? "the hub has no licence key"
          : info instanceof Map ? ((Map<?, ?>) info).get("invalidityReason") : "the hub cannot read its licence key";
      if (reason != null) {
        result.addError(ValidationResult.Error.HUB_LICENSE_IS_NOT_VALID, field, "The hub's licence is not valid: " + reason);
      }
    } catch (Exception e) {
      // A failed sign-in, request or parse is reported as an invalid licence under the same field.
      result.addError(ValidationResult.Error.HUB_LICENSE_IS_NOT_VALID, field, "Cannot read the hub's licence: " + e.getMessage());
    }
  }

  /**
   * The home URL is the one the hub names in its public settings ("homeUrl"), else the URL in use;
   * it is available when a hub answers there. The service must be readable with its own
   * credentials, or the error goes to the field.
   */
  @NotNull
  public HubHomeUrlInfo getHubHomeUrlInfo(@NotNull HubClient hubClient, @NotNull String serviceId,
                                          @NotNull IServiceClientFactory serviceClientFactory,
                                          @NotNull ValidationResult result, @Nullable String field) {
    try {
      // A missing service adds an error, but the home URL is still worked out.
      if (serviceClientFactory.createServiceClient(hubClient).getService(serviceId, null) == null) {
        result.addError(ValidationResult.Error.SERVICE_IS_NOT_REGISTERED_IN_HUB, field, "Service " + serviceId + " is not found in the hub");
      }
      Object homeUrl = readPublicSettings(hubClient).get("homeUrl");
      if (homeUrl == null || homeUrl.toString().isEmpty()) {
        // No home URL in the settings: the URL in use, counted as available because the hub just
        // answered there.
        return new HubHomeUrlInfo(hubClient.getHubUrl(), true);
      }
      String hubHomeUrl = homeUrl.toString().replaceAll("/+$", "");
      try {
        // Only checks that a hub answers; a failure marks the URL unavailable and adds no error.
        readPublicSettings(hubClientProvider.getHubClient(hubHomeUrl));
        return new HubHomeUrlInfo(hubHomeUrl, true);
      } catch (Exception e) {
        return new HubHomeUrlInfo(hubHomeUrl, false);
      }
    } catch (Exception e) {
      result.addError(ValidationResult.Error.HUB_IS_NOT_AVAILABLE, field, "Cannot read the hub's home URL: " + e.getMessage());
      // Falls back to the URL in use, marked unavailable.
      return new HubHomeUrlInfo(hubClient.getHubUrl(), false);
    }
  }

  /**
   * Each service must sign in to the hub with its id and secret.
   */
  public void checkServicesAreRegisteredInHub(@NotNull String hubUrl, @NotNull Map<String, String> serviceIdsWithSecrets,
                                              @NotNull ValidationResult result, @Nullable String field) {
    // One hub client for all services; each failure adds its own error, so every service is
    // checked.
    HubClient hubClient = hubClientProvider.getHubClient(hubUrl);
    for (Map.Entry<String, String> service : serviceIdsWithSecrets.entrySet()) {
      try {
        // Any exception, a wrong secret or an unreachable hub alike, is reported as not
        // registered.
        HubUtil.getAccountsClientByIdAndSecret(hubClient, service.getKey(), service.getValue()).getTokenHolder().getAuthorizationHeader();
      } catch (Exception e) {
        result.addError(ValidationResult.Error.SERVICE_IS_NOT_REGISTERED_IN_HUB, field,
            "Service " + service.getKey() + " is not registered in the hub at " + hubUrl + ": " + e.getMessage());
      }
    }
  }

  private static Map<?, ?> readPublicSettings(HubClient hubClient) {
    // Read relative to the accounts root, with an accounts client that has no credentials.
    return hubClient.getAccountsClient().getRootResource().path("settings/public").request(MediaType.APPLICATION_JSON_TYPE).get(Map.class);
  }
}
