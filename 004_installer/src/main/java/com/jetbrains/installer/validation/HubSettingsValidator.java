/*
 * Checks the hub part of the wizard settings and gathers every error into one ValidationResult.
 * With the internal hub disabled, the external hub URL goes through the clean-installation URL
 * validator. If verification info is also passed, the URL must match the verified or original URL
 * and that info must be trusted. With the internal hub enabled, only the root user and password
 * are checked.
 */
package com.jetbrains.installer.validation;

import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.installer.model.blocks.HubBundleServiceInfo;
import com.jetbrains.installer.model.blocks.HubSettings;
import com.jetbrains.installer.util.WizardHubUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HubSettingsValidator {
  @Autowired
  WizardHubUtil wizardHubUtil;
  @Autowired
  BundlePropertiesValidator bundlePropertiesValidator;

  @NotNull
  public ValidationResult validate(HubSettings block,  @Nullable HubBundleServiceInfo hubBundleServiceInfo) {
    ValidationResult result = new ValidationResult();

    if (block.getDisableInternalHub()) {
      String hubUrl = block.getHubUrl();
      wizardHubUtil.getHubUrlValidatorForCleanInstallation().validate(hubUrl, result,
          "hubUrl", false);

      // Without verification info, only the URL format check above applies.
      if (hubBundleServiceInfo != null) {
        final String verifiedHubUrl = hubBundleServiceInfo.getHubUrl();
        final String originalHubUrl = hubBundleServiceInfo.getOriginalHubUrl();
        final String hubUrlWithOrWithoutSlash =
            (hubUrl.endsWith("/") ? hubUrl.substring(0, hubUrl.length() - 1) : (hubUrl + "/"));

        if (!hubUrl.equals(verifiedHubUrl)
            && !hubUrl.equals(originalHubUrl)
            && !hubUrlWithOrWithoutSlash.equals(verifiedHubUrl)
            && !hubUrlWithOrWithoutSlash.equals(originalHubUrl)) {
          result.addError(ValidationError.HUB_URL_NOT_VERIFIED.toErrorInfo(
              "Hub URL was changed after verification", "hubUrl")
          );
        } else if (!hubBundleServiceInfo.isTrusted()) {
          result.addError(ValidationError.HUB_URL_NOT_VERIFIED.toErrorInfo(
              "Hub URL is not verified", "hubUrl")
          );
        }
      }
    } else {
      bundlePropertiesValidator.validateBundleRootUser(block.getRootUser(), result);
      bundlePropertiesValidator.validateBundleRootPassword(block.getRootPassword(), result);
    }

    return result;
  }
}
