/*
 * REST endpoints under /wizard/basic-settings that read, validate and store the wizard's basic
 * settings in an injected BasicSettings bean. A POST is refused outright when old upgrade data is
 * detected. Otherwise it leaves upgrade mode, validates the body, copies it into the stored
 * settings and marks the step changed. A separate check endpoint validates one path for one named
 * property.
 */
package com.jetbrains.installer.rest;

import com.jetbrains.bundle.hub_client.util.validation.ErrorInfo;
import com.jetbrains.bundle.hub_client.util.validation.ValidationException;
import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.installer.model.StepsInfo;
import com.jetbrains.installer.model.WizardBackendConfig;
import com.jetbrains.installer.model.WizardInfo;
import com.jetbrains.installer.model.blocks.BasicSettings;
import com.jetbrains.installer.model.blocks.LicenseKeyInfo;
import com.jetbrains.installer.validation.BasicSettingsValidator;
import com.jetbrains.installer.validation.ValidationError;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(produces = MediaType.APPLICATION_JSON_VALUE, value = "/wizard/" + BasicSettingsResource.ID)
public class BasicSettingsResource {
  public static final String ID = "basic-settings";

  @Resource(name = "upgradeMode")
  private AtomicBoolean upgradeMode;

  @Resource(name = "basicSettings")
  private BasicSettings settings;

  @Autowired
  private StepsInfo stepsInfo;
  @Autowired
  private BasicSettingsValidator settingsValidator;
  @Autowired
  WizardInfo wizardInfo;
  @Autowired
  WizardBackendConfig wizardBackendConfig;

  @Resource(name = "defaultLicenseKeyInfo")
  private LicenseKeyInfo defaultLicenseKeyInfo;

  @Resource(name = "defaultUpgradeLicenseKeyInfo")
  private LicenseKeyInfo defaultUpgradeLicenseKeyInfo;

  @Resource(name = "licenseKeyInfo")
  LicenseKeyInfo licenseKeyInfo;

  @RequestMapping(method = RequestMethod.GET)
  @ResponseBody
  public BasicSettings get() {
    return settings;
  }

  @RequestMapping(method = RequestMethod.POST)
  @ResponseBody
  public BasicSettings post(@RequestBody BasicSettings data) {
    ValidationResult validationResult = new ValidationResult();

    //the installation directory must not contain old upgrade data
    if (wizardInfo.isUpgradeDetected()) {
      // The error is attached to the sourceLocation field, and nothing below runs.
      validationResult.addError(ValidationError.OLD_UPGRADE_DATA_MUST_BE_REMOVED.toErrorInfo("sourceLocation"));

      throw new ValidationException(validationResult);
    }

    // This runs before validation, so upgrade mode is cleared and the license keys reset even if
    // the new settings then fail validation.
    resetUpgradeMode();

    // This replaces the earlier result; the upgrade-data branch has already thrown, so nothing in
    // it is lost.
    validationResult = settingsValidator.validate(data);
    if (validationResult.hasErrors()) {
      throw new ValidationException(validationResult);
    }

    // Copies into the existing bean rather than replacing the reference, so get and every holder
    // of that bean see the new values.
    settings.copyFrom(data);
    // ID is the key under which this step is recorded as changed.
    stepsInfo.markChanged(ID);
    return settings;
  }

  @RequestMapping(value = "/check", method = RequestMethod.GET)
  @ResponseBody
  public synchronized void checkFolder(@RequestParam("path") String path,
                                       @RequestParam("property") String property) throws ValidationException {

    // A null ErrorInfo means the path passed; anything else is wrapped in a one-error
    // ValidationResult and thrown.
    ErrorInfo error = settingsValidator.checkPath(path, property);
    if (error != null) {
      ValidationResult result = new ValidationResult();
      result.addError(error);
      throw new ValidationException(result);
    }
  }


  /**
   * Keys are touched only when upgrade mode was on. Clearing both before adding leaves
   * licenseKeyInfo holding just the default keys, and later posts with the flag already false
   * leave any key set since then alone.
   */
  private void resetUpgradeMode() {
    if (upgradeMode.get()) {
      //reset the license keys when leaving upgrade mode
      defaultUpgradeLicenseKeyInfo.clearKey();
      licenseKeyInfo.clearKey();
      //and restore the default key
      licenseKeyInfo.addKeysFrom(defaultLicenseKeyInfo);
    }

    // Set unconditionally, which is harmless when the flag is already false.
    upgradeMode.set(false);
  }
}
