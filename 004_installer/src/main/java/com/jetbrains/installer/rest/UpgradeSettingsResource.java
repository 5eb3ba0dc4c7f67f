/*
 * Serves the wizard's upgrade-settings step as JSON. GET returns the shared settings, POST
 * /candidate validates a submission without storing it, POST validates and then stores it, and
 * /check validates a single directory. Before validation, every submission gets the context,
 * upgrade source and validator held by the shared upgradeSettings bean, so the upgrade source step
 * must have filled that context first. GET refuses until it has. A successful POST also turns the
 * shared upgradeMode flag on.
 */
package com.jetbrains.installer.rest;

import com.jetbrains.bundle.hub_client.util.validation.ValidationException;
import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.installer.model.WizardBackendConfig;
import com.jetbrains.installer.model.blocks.UpgradeSettings;
import com.jetbrains.installer.util.WizardHubUtil;
import com.jetbrains.installer.validation.UpgradeSettingsValidator;
import com.jetbrains.installer.validation.ValidationError;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Resource;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(produces = "application/json", value = "/wizard/" + UpgradeSettingsResource.ID)
public class UpgradeSettingsResource {
    public static final String ID = "upgrade-settings";

    @Autowired WizardBackendConfig config;
    @Resource(name = "upgradeSettings") private UpgradeSettings upgradeSettings;
    @Resource(name = "upgradeMode") private AtomicBoolean upgradeMode;
    @Autowired private UpgradeSettingsValidator settingsValidator;
    @Autowired WizardHubUtil wizardHubUtil;

    @RequestMapping(method = RequestMethod.GET)
    @ResponseBody
    public UpgradeSettings get() {
      // A null context means no upgrade source has been accepted yet, so there are no settings to
      // return. The error is attached to the sourceLocation field.
      if (upgradeSettings.getContext() == null) {
          ValidationResult errorResult = new ValidationResult();
          errorResult.addError(ValidationError.VALID_UPGRADE_SOURCE_SHOULD_HAS_BEEN_SELECTED_FIRST.toErrorInfo("sourceLocation"));
          throw new ValidationException(errorResult);
      }
      return upgradeSettings;
    }

    @RequestMapping(method = RequestMethod.POST, value = "/candidate")
    @ResponseBody
    public UpgradeSettings validate(@RequestBody UpgradeSettings data) {
        ValidationResult validationResult = validateUpgradeSettings(data);
        // If the submission carries its own old certificate errors, the secure content is allowed
        // to drop its empty-field errors from the result. The request is rejected only if errors
        // remain after that.
        if (validationResult.hasErrors() && data.getOldCertErrors() != null && data.getOldCertErrors().hasErrors()) {
            data.getSecureContent().clearSecureEmptyFieldsErrors(validationResult);
        }
        if (validationResult.hasErrors()) {
            throw new ValidationException(validationResult);
        }
        // Returns the submitted object, now carrying the server-side context, without copying
        // anything into the shared settings.
        return data;
    }

    @RequestMapping(method = RequestMethod.POST)
    @ResponseBody
    public UpgradeSettings post(@RequestBody UpgradeSettings data) {
        ValidationResult result = validateUpgradeSettings(data);
        if (result.hasErrors()) {
            throw new ValidationException(result);
        }
        // Upgrade mode and stored values change only after validation passes; a rejected request
        // leaves the previous mode and settings in place.
        upgradeMode.set(true);
        // The copy goes into the shared bean, and that bean is returned rather than the request
        // object.
        upgradeSettings.copyFrom(data);
        return upgradeSettings;
    }

    @NotNull
    private ValidationResult validateUpgradeSettings(@RequestBody UpgradeSettings data) {
        // Whatever context, source and validator the client sent are replaced with the server's
        // own. The validator therefore always sees the state set by the upgrade source step.
        data.setContext(upgradeSettings.getContext());
        data.setUpgradeSource(upgradeSettings.getUpgradeSource());
        data.setUpgradeSettingsValidator(upgradeSettings.getUpgradeSettingsValidator());
        return settingsValidator.validate(data);
    }

    @RequestMapping(value = "/check", method = RequestMethod.GET)
    @ResponseBody
    public synchronized void checkFolder(@RequestParam("path") String path, @RequestParam("property") String property)
        throws ValidationException {
        // Checks one directory path for the named property and throws on any error. Nothing is
        // returned on success.
        ValidationResult validationResult = new ValidationResult();
        settingsValidator.validateDirectory(validationResult, path, property);
        if (validationResult.hasErrors()) {
            throw new ValidationException(validationResult);
        }
    }
}
