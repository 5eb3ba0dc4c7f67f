/*
 * Read-only GET endpoints returning the default value of each wizard settings block, each taken
 * from a bean injected by name. Paths follow the form /wizard/block/default, and the basic
 * settings path is built from BasicSettingsResource.ID so both controllers share it. The beans are
 * returned directly, so clients see their current state, not a snapshot.
 */
package com.jetbrains.installer.rest;

import com.jetbrains.installer.model.blocks.BasicSettings;
import com.jetbrains.installer.model.blocks.HubSettings;
import com.jetbrains.installer.model.blocks.LicenseKeyInfo;
import com.jetbrains.installer.model.blocks.UpgradeSettings;
import com.jetbrains.installer.model.blocks.UpgradeSource;

import javax.annotation.Resource;

import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(produces = MediaType.APPLICATION_JSON_VALUE)
public class DefaultSettingsResource {
  @Resource(name = "defaultLicenseKeyInfo")
  private LicenseKeyInfo defaultLicenseKeyInfo;

  @Resource(name = "defaultUpgradeLicenseKeyInfo")
  private LicenseKeyInfo defaultUpgradeLicenseKeyInfo;

  @Resource(name = "defaultBasicSettings")
  private BasicSettings defaultBasicSettings;

  @Resource(name = "defaultHubSettings")
  private HubSettings defaultHubSettings;

  @Resource(name = "defaultUpgradeSource")
  private UpgradeSource defaultUpgradeSource;

  @Resource(name = "defaultUpgradeSettings")
  private UpgradeSettings defaultUpgradeSettings;

  /**
   * Resolves to /wizard/basic-settings/default.
   */
  @RequestMapping(method = RequestMethod.GET, value = "/wizard/" + BasicSettingsResource.ID + "/default")
  @ResponseBody
  public BasicSettings getDefaultBasicSettings() {
    return defaultBasicSettings;
  }

  @RequestMapping(method = RequestMethod.GET, value = "/wizard/hub-settings/default")
  @ResponseBody
  public HubSettings getDefaultHubSettings() {
    return defaultHubSettings;
  }

  @RequestMapping(method = RequestMethod.GET, value = "/wizard/upgrade-source/default")
  @ResponseBody
  public UpgradeSource getDefaultUpgradeSource() {
    return defaultUpgradeSource;
  }

  @RequestMapping(method = RequestMethod.GET, value = "/wizard/upgrade-settings/default")
  @ResponseBody
  public UpgradeSettings getDefaultUpgradeSettings() {
    return defaultUpgradeSettings;
  }

  @RequestMapping(method = RequestMethod.GET, value = "/wizard/license-key/default")
  @ResponseBody
  public LicenseKeyInfo.LicenseKey getDefaultLicenseKeyInfo() {
    // Only the key inside the info object is returned. This is the same default bean whose keys
    // BasicSettingsResource copies back in when it leaves upgrade mode.
    return defaultLicenseKeyInfo.getKey();
  }

  @RequestMapping(method = RequestMethod.GET, value = "/wizard/license-key/upgrade/default")
  @ResponseBody
  public LicenseKeyInfo.LicenseKey getDefaultUpgradeLicenseKeyInfo() {
    // BasicSettingsResource calls clearKey on this bean when leaving upgrade mode, so after that
    // this returns whatever clearKey left in place.
    return defaultUpgradeLicenseKeyInfo.getKey();
  }
}
