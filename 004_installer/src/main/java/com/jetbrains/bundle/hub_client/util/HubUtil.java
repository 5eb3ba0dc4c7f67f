package com.jetbrains.bundle.hub_client.util;

import java.security.SecureRandom;
import java.util.List;
import java.util.UUID;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;

import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.client.accounts.ServiceClient;
import jetbrains.jetpass.client.hub.HubClient;
import jetbrains.jetpass.client.resource.ErrorHelper;
import jetbrains.jetpass.rest.dto.ServiceJSON;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static helpers over the hub client; not instantiable.
 */
public final class HubUtil {
  /**
   * Shared by every call to generateHubServiceSecret.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  private HubUtil() {
  }

  /**
   * Registers a service in the hub; the hub answers 409 when the id is taken.
   */
  @NotNull
  public static ServiceJSON createService(@NotNull ServiceClient serviceClient, @NotNull String serviceId, @NotNull String serviceSecret,
                                          @NotNull String name, @Nullable String applicationName, @Nullable String vendor,
                                          @Nullable String homeUrl, @Nullable List<String> redirectUris) {
    ServiceJSON service = new ServiceJSON();
    service.setId(serviceId);
    service.setSecret(serviceSecret);
    service.setName(name);
    service.setHomeUrl(homeUrl);
    service.setApplicationName(applicationName);
    service.setVendor(vendor);
    service.setRedirectUris(redirectUris);
    return serviceClient.createService(service);
  }

  /**
   * Registers a service in the hub anonymously; a hub that does not allow it answers 403.
   */
  @NotNull
  public static ServiceJSON createService(@NotNull HubClient hubClient, @NotNull String serviceId, @NotNull String serviceSecret,
                                          @NotNull String name, @Nullable String applicationName, @Nullable String vendor,
                                          @Nullable String homeUrl, @Nullable List<String> redirectUris) {
    // The accounts client here has no service credentials, so the hub sees an anonymous request.
    return createService(hubClient.getAccountsClient().getServiceClient(), serviceId, serviceSecret, name, applicationName, vendor,
        homeUrl, redirectUris);
  }

  @NotNull
  public static BaseAccountsClient getAccountsClientByIdAndSecret(@NotNull HubClient hubClient, @NotNull String serviceId,
                                                                  @NotNull String serviceSecret) {
    return hubClient.getAccountsClient(serviceId, serviceSecret);
  }

  /**
   * Whether the service of a service's accounts client is in the hub: it is when it signs in, and
   * is not when the hub answers that it knows no such client; else it cannot be told.
   */
  @NotNull
  public static HubServiceCheckResult checkService(@NotNull BaseAccountsClient accountsClient) {
    try {
      // Asking for the header signs in with the service's id and secret; getting one means the hub
      // knows the service.
      accountsClient.getTokenHolder().getAuthorizationHeader();
      return new HubServiceCheckResult(HubServiceCheckResult.Status.CHECKED, true, null);
    } catch (WebApplicationException e) {
      String error = ErrorHelper.INSTANCE.readError(e).getError();
      // Only the OAuth error code invalid_client means the service is absent; any other error code
      // leaves it undecided and becomes the cause.
      if ("invalid_client".equals(error)) {
        return new HubServiceCheckResult(HubServiceCheckResult.Status.CHECKED, false, null);
      }
      return new HubServiceCheckResult(HubServiceCheckResult.Status.CANNOT_CHECK, null, error);
    } catch (ProcessingException e) {
      // The hub could not be reached or its answer not read; the message becomes the cause.
      return new HubServiceCheckResult(HubServiceCheckResult.Status.CANNOT_CHECK, null, e.getMessage());
    }
  }

  @NotNull
  public static String generateHubServiceId() {
    // A random UUID string: 36 characters, hyphens included.
    return UUID.randomUUID().toString();
  }

  @NotNull
  public static String generateHubServiceSecret() {
    // 24 random bytes encode to exactly 32 URL-safe Base64 characters; 24 is a multiple of 3, so
    // there would be no padding anyway.
    byte[] secret = new byte[24];
    RANDOM.nextBytes(secret);
    return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
  }

  /**
   * The id of the hub's own service, as the hub's OAuth 2.0 scope names it.
   */
  @NotNull
  public static String getHubServiceId(@NotNull HubClient hubClient) {
    return hubClient.getOAuthClient().getHubScope();
  }
}
