/*
 * Reads and replaces the license key held in the shared LicenseKeyInfo bean. The POST handler
 * requires a key to exist already and rejects a blank key or user name. It builds a new key only
 * when either value differs. If the resulting key checks OK and the license forbids banning
 * guests, it turns on anonymous access in HubSettings for the internal Hub.
 */
package com.jetbrains.installer.rest;

import com.jetbrains.bundle.hub_client.util.validation.ValidationException;
import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.installer.license.WizardLicenseCheckResult;
import com.jetbrains.installer.model.blocks.HubSettings;
import com.jetbrains.installer.model.blocks.LicenseKeyInfo;
import com.jetbrains.installer.validation.ValidationError;

import java.util.Objects;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(produces = MediaType.APPLICATION_JSON)
public class LicenseKeyResource {
  private final Logger LOG = LoggerFactory.getLogger(getClass());

  public static final String ID = "license-key";

  @Resource(name = "licenseKeyInfo")
  private LicenseKeyInfo licenseKeyInfo;

  @Resource(name = "hubSettings")
  private HubSettings hubSettings;

  @RequestMapping(method = RequestMethod.GET, value = "/wizard/license-key")
  @ResponseBody
  public LicenseKeyInfo.LicenseKey getKey() {
    return licenseKeyInfo.getKey();
  }

  @RequestMapping(method = RequestMethod.POST, value = "/wizard/license-key")
  @ResponseBody
  public LicenseKeyInfo.LicenseKey setKey(HttpServletRequest request, @RequestBody LicenseKeyInfo.LicenseKeyUpdateInfo data)
      throws UnknownResourceException {

    LicenseKeyInfo.LicenseKey key = licenseKeyInfo.getKey();
    // An update builds on the existing key, so without one the request URI is reported as an
    // unknown resource.
    if (key == null) {
      throw new UnknownResourceException(request.getRequestURI());
    }

    ValidationResult validationResult = new ValidationResult();

    String newLicenseKey = data.getKey();
    // trim makes whitespace-only values count as empty; both checks run, so both errors come back
    // together.
    if (newLicenseKey == null || "".equals(newLicenseKey.trim())) {
      validationResult.addError(ValidationError.PROPERTY_MUST_NOT_BE_EMPTY.toErrorInfo("License key cannot be empty", "key"));
    }

    String newUserName = data.getUserName();
    if (newUserName == null || "".equals(newUserName.trim())) {
      validationResult.addError(ValidationError.PROPERTY_MUST_NOT_BE_EMPTY.toErrorInfo("License user name cannot be empty", "userName"));
    }

    if (validationResult.hasErrors()) {
      throw new ValidationException(validationResult);
    }

    final LicenseKeyInfo.LicenseKey newKey;
    // Compared untrimmed: an identical key and user name return the existing object unchanged,
    // while " KEY" against "KEY" builds and stores a new key from the old one.
    if (Objects.equals(key.getKey(), newLicenseKey) && Objects.equals(key.getUserName(), newUserName)) {
      // Do nothing
      newKey = key;
    } else {
      // New license key
      newKey = LicenseKeyInfo.LicenseKey.createKeyFrom(newUserName, newLicenseKey, key);
      licenseKeyInfo.setKey(newKey);
    }

    // Applies only to an internal Hub with anonymous access off. If the license forbids guest
    // bans, access is forced on and a warning is logged, overriding the choice made on the
    // user-management step.
    if (WizardLicenseCheckResult.Status.OK.equals(newKey.getStatus()) && !hubSettings.getDisableInternalHub() && !hubSettings.getAllowAnonymousAccess()) {
      if (newKey.getCheckResult().isGuestBanForbidden()) {
        hubSettings.setAllowAnonymousAccess(true);
        LOG.warn("'Allow anonymous access' was set on 'User management' step, because it is required by license.");
      }
    }

    return newKey;
  }
}
