/*
 * Stores the wizard's user-management choice between an internal Hub with a root account and the
 * external Hub set up through the bundle service. GET returns the shared HubSettings bean. POST
 * validates the request against HubBundleServiceInfo, copies into the bean only the fields that
 * fit the chosen mode, and marks this step changed.
 */
package com.jetbrains.installer.rest;

import com.jetbrains.bundle.hub_client.util.validation.ValidationException;
import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.installer.model.StepsInfo;
import com.jetbrains.installer.model.blocks.HubBundleServiceInfo;
import com.jetbrains.installer.model.blocks.HubSettings;
import com.jetbrains.installer.model.blocks.LicenseKeyInfo;
import com.jetbrains.installer.validation.HubSettingsValidator;

import java.io.IOException;

import javax.annotation.Resource;
import javax.ws.rs.core.MediaType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(produces = MediaType.APPLICATION_JSON, value = "/wizard/hub-settings")
public class HubSettingsResource {

  public static final String ID = "hub-settings";

  @Resource(name = "hubSettings")
  private HubSettings settings;

  @Autowired
  private HubBundleServiceInfo hubBundleServiceInfo;

  @Resource(name = "licenseKeyInfo")
  private LicenseKeyInfo licenseKeyInfo;

  @Autowired
  private HubSettingsValidator hubSettingsValidator;

  @Autowired
  private StepsInfo stepsInfo;

  @RequestMapping(method = RequestMethod.GET)
  @ResponseBody
  public HubSettings get() {
    return settings;
  }

  @RequestMapping(method = RequestMethod.POST)
  @ResponseBody
  public HubSettings post(@RequestBody HubSettings data) throws IOException {

    // The validator receives the bundle service state as well as the request, and any error
    // rejects the whole update before the bean is touched.
    ValidationResult validationResult = hubSettingsValidator.validate(data, hubBundleServiceInfo);
    if (validationResult.hasErrors()) {
      throw new ValidationException(validationResult);
    }

    Boolean disableInternalHub = data.getDisableInternalHub();
    // In external mode the URL comes from the bundle service state set by
    // HubBundleServiceResource, not from the request, and anonymous access is cleared with the
    // credentials.
    if (disableInternalHub) {
      // With external Hub we do not store user name and password.
      settings.setHubUrl(hubBundleServiceInfo.getHubUrl());
      settings.setRootUser(null);
      settings.setRootPassword(null);
      settings.setAllowAnonymousAccess(null);
    } else {
      // Internal mode clears the external URL and keeps the root credentials sent in the request.
      settings.setHubUrl(null);
      settings.setRootUser(data.getRootUser());
      settings.setRootPassword(data.getRootPassword());
      // When the license forbids banning guests, the request cannot change anonymous access, so
      // the previously stored value stays.
      if (!licenseKeyInfo.isGuestBanForbidden()) {
        settings.setAllowAnonymousAccess(data.getAllowAnonymousAccess());
      }
    }

    settings.setDisableInternalHub(disableInternalHub);
    // Marks the step changed on every accepted POST, even when the values match the stored ones.
    stepsInfo.markChanged(ID);

    return settings;
  }
}
