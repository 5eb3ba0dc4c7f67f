/*
 * Registers the installer's bundle service in an external Hub and reports its state back to the
 * wizard as an ExternalHubInfo. The POST handler validates the Hub URL and the optional
 * credentials, deletes the service from a previously chosen Hub, and records the new URL in the
 * shared HubBundleServiceInfo. It then creates the service, or on a conflict marks the existing
 * one trusted, and passes the result to doGetBundleService. The GET handler runs the same
 * doGetBundleService against the saved URL. Both handlers hold one mutex because they read and
 * write HubBundleServiceInfo; when doGetBundleService updates that state, the hub-settings step is
 * marked changed.
 */
package com.jetbrains.installer.rest;

import com.intellij.hub.auth.basic.BasicAuthToken;
import com.intellij.hub.auth.oauth2.consumer.OneTimeTokenHolder;
import com.jetbrains.bundle.hub_client.util.HubClientProvider;
import com.jetbrains.bundle.hub_client.util.validation.DefaultServiceClientFactory;
import com.jetbrains.bundle.hub_client.util.validation.ExternalHubInfo;
import com.jetbrains.bundle.hub_client.util.validation.HubHomeUrlInfo;
import com.jetbrains.bundle.hub_client.util.validation.HubUrlValidator;
import com.jetbrains.bundle.hub_client.util.validation.ValidationException;
import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.installer.model.StepsInfo;
import com.jetbrains.installer.model.WizardBackendConfig;
import com.jetbrains.installer.model.blocks.HubBundleServiceInfo;
import com.jetbrains.installer.util.WizardHubUtil;
import com.jetbrains.installer.validation.ValidationError;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import jersey.repackaged.com.google.common.collect.Sets;

import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.client.accounts.ServiceClient;
import jetbrains.jetpass.client.hub.HubClient;
import jetbrains.jetpass.rest.dto.ServiceJSON;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Resource is used to create or read the bundle service in an external Hub.
 */
@Controller
@RequestMapping(produces = MediaType.APPLICATION_JSON, value = "/hub/bundle-service")
public class HubBundleServiceResource {

  private final Logger LOG = LoggerFactory.getLogger(getClass());

  public static final String ID = "bundle-service";

  /**
   * Request parameter names; HUB_URL_PARAM is also the field name on most Hub-related validation
   * errors, so the wizard shows them next to the URL input.
   */
  public static final String HUB_URL_PARAM = "hubUrl";
  public static final String REDIRECT_URI_PARAM = "redirectUri";
  public static final String LOGIN_PARAM = "login";
  public static final String PASSWORD_PARAM = "password";

  /**
   * Serialises the POST and GET handlers so that one request's reads and writes of
   * hubBundleServiceInfo are not interleaved with another's.
   */
  private final Object mutex = new Object();

  @Autowired
  HubClientProvider hubClientProvider;

  /**
   * Shared state: the service id, secret and name to register, plus the chosen Hub URL, original
   * URL and trusted flag that this resource updates.
   */
  @Autowired
  private HubBundleServiceInfo hubBundleServiceInfo;

  @Autowired
  WizardBackendConfig wizardBackendConfig;

  @Autowired
  WizardHubUtil wizardHubUtil;

  @Autowired
  private StepsInfo stepsInfo;

  /**
   * Validates the input outside the lock, so malformed input fails with ValidationException before
   * any Hub call. Returns what doGetBundleService reports. A 403 from Hub becomes
   * HubForbiddenException and a 401 becomes HubAuthenticationFailedException; other failures
   * inside the try become an INVALID_HUB_URL validation error.
   */
  @RequestMapping(method = RequestMethod.POST)
  @ResponseBody
  public ExternalHubInfo createBundleService(@RequestBody ExternalHubInfo data,
                             @RequestParam(REDIRECT_URI_PARAM) String redirectUri,
                             @RequestParam(value = LOGIN_PARAM, required = false) String login,
                             @RequestParam(value = PASSWORD_PARAM, required = false) String password)
      throws HubForbiddenException, HubAuthenticationFailedException {
    String hubUrl = data.getHubUrl();
    ValidationResult validationResult = new ValidationResult();
    HubUrlValidator hubUrlValidator = wizardHubUtil.getHubUrlValidatorForCleanInstallation();
    // The value returned by validate, not the raw request value, is used from here on for every
    // Hub call and for the stored state.
    hubUrl = hubUrlValidator.validate(hubUrl, validationResult, HUB_URL_PARAM, true);

    // Credentials are optional, but sending either one requires both to be non-empty. Example:
    // login "admin" with no password adds only the password error; if neither is sent, both checks
    // are skipped and the anonymous client is used later.
    if (login != null || password != null) {
      if (StringUtils.isEmpty(login)) {
        validationResult.addError(ValidationError.PROPERTY_MUST_NOT_BE_EMPTY.toErrorInfo("Login must not be empty", LOGIN_PARAM));
      }
      if (StringUtils.isEmpty(password)) {
        validationResult.addError(ValidationError.PROPERTY_MUST_NOT_BE_EMPTY.toErrorInfo("Password must not be empty", PASSWORD_PARAM));
      }
    }

    if (validationResult.hasErrors()) {
      throw new ValidationException(validationResult);
    }

    synchronized (mutex) {

      final String serviceId = hubBundleServiceInfo.getBundleServiceId();
      final String serviceSecret = hubBundleServiceInfo.getBundleServiceSecret();

      // Checked before anything is deleted or stored, so a missing id or secret leaves the earlier
      // Hub and the saved state untouched.
      if (serviceId == null || serviceSecret == null) {
        throw new IllegalStateException("Bundle service id or service secret in Hub not provided!");
      }

      try {
        // Must run before setHubUrl, because it reads the previously saved URL to know which Hub
        // to clean up.
        removeBundleServiceInOldHubIfNeeded(hubUrl);

        hubBundleServiceInfo.setHubUrl(hubUrl);
        hubBundleServiceInfo.setOriginalHubUrl(hubUrl);
        // The service counts as untrusted until doGetBundleService reads the actual flag back from
        // Hub.
        hubBundleServiceInfo.setTrusted(false);

        final HubClient hubClient = hubClientProvider.getHubClient(hubUrl);
        // With both credentials the client authenticates with a one-time basic token; otherwise it
        // is anonymous.
        ServiceClient serviceClient = getServiceClient(hubClient, login, password);
        ServiceJSON service;
        try {
          List<String> redirectUris = new ArrayList<>();
          redirectUris.add(redirectUri);
          service = wizardHubUtil.createService(serviceClient, serviceId, serviceSecret, hubBundleServiceInfo.getBundleServiceName(),
                                                redirectUris);
          // A service created with credentials that is still not trusted means the user lacked
          // rights. A following read tells whether the user could not read the service at all or
          // only could not update it.
          if (login != null && password != null && !Boolean.TRUE.equals(service.isTrusted())) {
            if (wizardHubUtil.getService(serviceClient, serviceId) == null) {
              validationResult.addError(ValidationError.HUB_USER_HAS_NO_READ_SERVICE_PERMISSION.toErrorInfo(HUB_URL_PARAM));
            } else {
              validationResult.addError(ValidationError.HUB_USER_HAS_NO_UPDATE_SERVICE_PERMISSION.toErrorInfo(HUB_URL_PARAM));
            }
            throw new HubForbiddenException(validationResult);
          }
        } catch (WebApplicationException e) {
          // A 403 means anonymous creation was refused and credentials are needed. A 401 means the
          // supplied credentials were rejected. A 409 means the service already exists, and it is
          // handed to trustExistingBundleServiceBehalfOnUser.
          if (e.getResponse().getStatus() == Response.Status.FORBIDDEN.getStatusCode()) {
            validationResult.addError(ValidationError.HUB_BASIC_AUTHENTICATION_REQUIRED.toErrorInfo(HUB_URL_PARAM));
            throw new HubForbiddenException(e, validationResult);
          } else if (e.getResponse().getStatus() == Response.Status.UNAUTHORIZED.getStatusCode()) {
            validationResult.addError(ValidationError.HUB_BASIC_AUTHENTICATION_FAILED.toErrorInfo(HUB_URL_PARAM));
            throw new HubAuthenticationFailedException(e, validationResult);
          } else if (e.getResponse().getStatus() == Response.Status.CONFLICT.getStatusCode()) {
            // Returns null without credentials; doGetBundleService then fetches the service with
            // the bundle id and secret.
            service = trustExistingBundleServiceBehalfOnUser(redirectUri, login, password, serviceId, serviceClient);
          } else {
            throw e;
          }
        }

        return doGetBundleService(hubUrl, service);

      } catch (HubForbiddenException | HubAuthenticationFailedException | ValidationException e) {
        // Rethrown unchanged so the caller sees the specific Hub error rather than the generic
        // invalid-URL error below.
        throw e;
      } catch (Exception e) {
        // Every other failure, including HTTP statuses not handled above, is reported as an
        // unusable Hub URL that carries the exception message.
        validationResult.addError(ValidationResult.Error.INVALID_HUB_URL, HUB_URL_PARAM, "Cannot use Hub: " + e.getMessage());
        LOG.error("Cannot create bundle service in external Hub", e);
        throw new ValidationException(validationResult);
      }
    }
  }

  /**
   * Handles an already existing service. With both credentials it reads the service; if the
   * service is not yet trusted, it sets trusted, adds redirectUri and saves it. It throws
   * HubForbiddenException when the user cannot read or update the service. Without credentials it
   * returns null and changes nothing.
   */
  private ServiceJSON trustExistingBundleServiceBehalfOnUser(@NotNull String redirectUri, String login, String password,
                                                             String serviceId, ServiceClient serviceClient) throws HubForbiddenException {
    if (login != null && password != null) {
      ServiceJSON service = wizardHubUtil.getService(serviceClient, serviceId);

      if (service == null) {
        ValidationResult validationResult = new ValidationResult();
        validationResult.addError(ValidationError.HUB_USER_HAS_NO_READ_SERVICE_PERMISSION.toErrorInfo(HUB_URL_PARAM));
        throw new HubForbiddenException(validationResult);
      }

      if (!Boolean.TRUE.equals(service.isTrusted())) {
        service.setTrusted(true);
        // Copying into a set keeps each redirect URI once, so repeating the call with the same
        // redirectUri adds no duplicate; a null list starts from an empty set.
        HashSet<String> existingRedirectUris = (service.getRedirectUris() != null)
                                               ? Sets.newHashSet(service.getRedirectUris())
                                               : new HashSet<>();
        existingRedirectUris.add(redirectUri);
        service.setRedirectUris(existingRedirectUris);
        try {
          serviceClient.updateService(serviceId, service);
        } catch (WebApplicationException e) {
          if (e.getResponse().getStatus() == Response.Status.FORBIDDEN.getStatusCode()) {
            ValidationResult validationResult = new ValidationResult();
            validationResult.addError(ValidationError.HUB_USER_HAS_NO_UPDATE_SERVICE_PERMISSION.toErrorInfo(HUB_URL_PARAM));
            throw new HubForbiddenException(validationResult);
          }
          // Other statuses propagate to the generic handler in createBundleService.
          throw e;
        }
      }
      return service;
    }
    return null;
  }

  /**
   * Deletes the service from the previously saved Hub only when the URL differs, authenticating
   * with the service's own id and secret. Example: saved "A" and new "B" deletes in A, while saved
   * null or saved "B" skips. Failures are only logged, so switching Hubs is not blocked.
   */
  private void removeBundleServiceInOldHubIfNeeded(@NotNull String hubUrl) {
    final String serviceId = hubBundleServiceInfo.getBundleServiceId();
    final String serviceSecret = hubBundleServiceInfo.getBundleServiceSecret();
    String oldHubUrl = hubBundleServiceInfo.getHubUrl();
    if (!hubUrl.equals(oldHubUrl) && oldHubUrl != null) {
      try {
        HubClient hubClient = hubClientProvider.getHubClient(oldHubUrl);
        hubClient.getAccountsClient(serviceId, serviceSecret).getServiceClient().deleteService(serviceId);
      } catch (Exception e) {
        LOG.info("Cannot delete service " + serviceId);
      }
    }
  }

  /**
   * Builds the wizard's view of the service at hubUrl and syncs HubBundleServiceInfo with it. When
   * service is null, it is fetched with the service's own id and secret. For a trusted service,
   * the Hub license is validated and the Hub home URL is looked up; an available home URL replaces
   * hubUrl in both the stored state and the result.
   */
  private ExternalHubInfo doGetBundleService(String hubUrl, @Nullable ServiceJSON service) {
    HubClient hubClient = hubClientProvider.getHubClient(hubUrl);

    final String serviceId = hubBundleServiceInfo.getBundleServiceId();
    final String serviceSecret = hubBundleServiceInfo.getBundleServiceSecret();
    ServiceClient serviceClient = wizardHubUtil.getServiceClientByIdAndSecret(hubClient, serviceId, serviceSecret);
    // Records whether the stored state was updated, so the hub-settings step is marked changed
    // once and only when needed.
    boolean changed = false;

    ExternalHubInfo result = new ExternalHubInfo();
    if (service == null) {
      try {
        service = wizardHubUtil.getService(serviceClient, serviceId);
      } catch (Exception ignore) {
        hubBundleServiceInfo.setTrusted(false);
        changed = true;
      }
    }
    Boolean isTrusted = false;
    if (service != null) {
      isTrusted = Boolean.TRUE.equals(service.isTrusted());
      // Compared as Boolean objects, so a stored false and a fetched false are equal and leave
      // changed unset.
      if (!Boolean.valueOf(hubBundleServiceInfo.isTrusted()).equals(isTrusted)) {
        hubBundleServiceInfo.setTrusted(isTrusted);
        changed = true;
      }
      if (isTrusted) {
        ValidationResult validationResult = new ValidationResult();
        HubUrlValidator hubUrlValidator = wizardHubUtil.getHubUrlValidatorForCleanInstallation();
        // License errors abort the call before the home URL is looked up.
        hubUrlValidator.validateLicense(hubClient, serviceClient, validationResult, HUB_URL_PARAM);
        if (validationResult.hasErrors()) {
          throw new ValidationException(validationResult);
        }

        HubHomeUrlInfo hubHomeUrlInfo = hubUrlValidator.getHubHomeUrlInfo(hubClient, serviceId,
                                                                           new DefaultServiceClientFactory(serviceId, serviceSecret),
                                                                           validationResult,
                                                                           HUB_URL_PARAM + "HomeUrl");
        // Only errors on the hubUrlHomeUrl field abort here; other entries added during the lookup
        // are not thrown.
        if (validationResult.hasErrorForField(HUB_URL_PARAM + "HomeUrl")) {
          throw new ValidationException(validationResult);
        }
        result.setHubHomeUrl(hubHomeUrlInfo.getHubHomeUrl());
        boolean hubHomeUrlIsAvailable = hubHomeUrlInfo.isHubHomeUrlIsAvailable();
        result.setHubHomeUrlIsAvailable(hubHomeUrlIsAvailable);

        if (hubHomeUrlInfo.isHubHomeUrlIsAvailable()) {
          if (!Objects.equals(hubBundleServiceInfo.getHubUrl(), hubHomeUrlInfo.getHubHomeUrl())) {
            hubBundleServiceInfo.setHubUrl(hubHomeUrlInfo.getHubHomeUrl());
            hubBundleServiceInfo.setOriginalHubUrl(hubUrl);
            changed = true;
          }
          // The returned URL follows the home URL whenever it is available, even when the stored
          // URL already matched it.
          hubUrl = hubHomeUrlInfo.getHubHomeUrl();
        }

      }
    }

    result.setHubUrl(hubUrl);
    result.setServiceId(serviceId);
    // Mirrors the trusted flag read in this call; it stays false when no service could be read.
    result.setIsVerified(isTrusted);

    if (changed) {
      // HubSettingsResource copies hubUrl from this state, so its step is flagged for the wizard.
      stepsInfo.markChanged(HubSettingsResource.ID);
    }
    return result;
  }

  /**
   * Basic auth needs both values non-null; createBundleService has already rejected a lone login
   * or password, so this receives both or neither.
   */
  @NotNull
  private ServiceClient getServiceClient(HubClient hubClient, @Nullable String login, @Nullable String password) {
    BaseAccountsClient accountsClient;
    if (login != null && password != null) {
      accountsClient = hubClient.getAccountsClient(new OneTimeTokenHolder(new BasicAuthToken(login, password)));
    } else {
      accountsClient = hubClient.getAccountsClient();
    }
    return accountsClient.getServiceClient();
  }


  /**
   * Passes null so that doGetBundleService fetches the service again and refreshes the trusted
   * flag for the saved URL.
   */
  @RequestMapping(method = RequestMethod.GET)
  @ResponseBody
  public ExternalHubInfo getBundleService() {
    synchronized (mutex) {
      String savedHubUrl = hubBundleServiceInfo.getHubUrl();
      return doGetBundleService(savedHubUrl, null);
    }
  }
}
