/*
 * Accepts the upgrade source for the wizard. The location's type is detected, the helper validates
 * and prepares the location, and settings are extracted from the prepared path. Only after all of
 * that succeeds does post import the source's keystore, turn upgradeMode on and write into the
 * shared beans. Those beans are upgradeSource, both settings copies, and the default and current
 * license key info; the settings step later reads its context from upgradeSettings. Other
 * endpoints check a path without storing anything, and back up and clean old upgrade data, which
 * is tracked by OldUpgradeDataInfo.
 */
package com.jetbrains.installer.rest;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jetbrains.bundle.hub_client.util.validation.ErrorInfo;
import com.jetbrains.bundle.hub_client.util.validation.ValidationException;
import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.installer.model.BundleDefaults;
import com.jetbrains.installer.model.StepsInfo;
import com.jetbrains.installer.model.WizardBackendConfig;
import com.jetbrains.installer.model.WizardInfo;
import com.jetbrains.installer.model.blocks.AdditionalKeystoreWrapper;
import com.jetbrains.installer.model.blocks.LicenseKeyInfo;
import com.jetbrains.installer.model.blocks.UpgradeSettings;
import com.jetbrains.installer.model.blocks.UpgradeSource;
import com.jetbrains.installer.validation.BundleUpgradeHelper;
import com.jetbrains.installer.validation.TypeDetectionResult;
import com.jetbrains.installer.validation.UpgradeSourceValidationResult;
import com.jetbrains.installer.validation.UpgradeValidationException;
import com.jetbrains.installer.validation.ValidationError;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Resource;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(produces = "application/json", value = "/wizard/" + UpgradeSourceResource.ID)
public class UpgradeSourceResource {
    public static final String ID = "upgrade-source";

    /**
     * Shared with other endpoints. post updates this bean's fields in place rather than replacing
     * it.
     */
    @Resource(name = "upgradeSource")
    private UpgradeSource upgradeSource;
    @Resource(name = "upgradeSettings")
    private UpgradeSettings upgradeSettings;
    /**
     * Receives the same extracted settings as upgradeSettings. The settings step's POST later
     * overwrites only upgradeSettings, so this copy keeps the values read from the source.
     */
    @Resource(name = "defaultUpgradeSettings")
    private UpgradeSettings defaultUpgradeSettings;
    @Resource(name = "defaultUpgradeLicenseKeyInfo")
    private LicenseKeyInfo defaultUpgradeLicenseKeyInfo;
    @Resource(name = "licenseKeyInfo")
    LicenseKeyInfo licenseKeyInfo;
    @Resource(name = "upgradeMode")
    private AtomicBoolean upgradeMode;

    @Autowired WizardBackendConfig config;
    @Autowired BundleDefaults bundleDefaults;
    @Autowired private BundleUpgradeHelper upgradeHelper;
    @Autowired private StepsInfo stepsInfo;
    @Autowired private OldUpgradeDataInfo oldUpgradeDataInfo;
    @Autowired private WizardBackendConfig wizardBackendConfig;
    @Autowired private WizardInfo wizardInfo;
    @Autowired private AdditionalKeystoreWrapper additionalKeystoreWrapper;

    private final Logger LOG = LoggerFactory.getLogger(getClass());

    @RequestMapping(method = RequestMethod.POST)
    @ResponseBody
    public synchronized UpgradeSource post(@RequestBody UpgradeSource data) throws IOException {
        String location = data.getSourceLocation();
        // Type detection throws a ValidationException itself on failure, so everything below works
        // with a non-null type.
        UpgradeSource.Type type = getUpgradeSourceType(location);

        UpgradeSourceValidationResult result = upgradeHelper.validate(type, location);
        ValidationResult errors = result.getValidationResult();
        if (errors.hasErrors()) {
            throw new ValidationException(errors);
        }

        // Passing validation does not guarantee a prepared path. A null path is reported as a
        // processing error on sourceLocation with a fixed message.
        Path preparedLocation = result.getPreparedSourceLocation();
        if (preparedLocation == null) {
            ValidationResult validationResult = new ValidationResult();
            String errorMessage = "Prepared upgrade source location not defined!";
            ErrorInfo errorInfo = ValidationError.UPGRADE_LOCATION_PROCESSING_ERROR
                    .toErrorInfo(Collections.singletonMap("error", errorMessage), errorMessage, "sourceLocation");
            validationResult.addError(errorInfo);
            throw new ValidationException(validationResult);
        }
        // Extraction adds its problems to the same errors object that validation filled. Either a
        // null result or any added error rejects the request.
        UpgradeSettings settings = upgradeHelper.extractSettings(type, preparedLocation, result.getProperties(), errors);
        if (settings == null || errors.hasErrors()) {
            throw new ValidationException(errors);
        }

        // A failed keystore import only logs a warning; the source is still accepted.
        try {
            additionalKeystoreWrapper.getKeystore().importKeyStore(
                    settings.getContext().getKeystorePath(), settings.getContext().getKeystorePassword());
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
            LOG.warn("Failed to import keystore from upgrade source", e);
        }

        // Upgrade mode and shared state are changed only after every check above has passed, so a
        // rejected source leaves the earlier mode and selection as they were.
        upgradeMode.set(true);
        // Overwrites all three fields, so a later accepted source fully replaces the earlier
        // selection.
        upgradeSource.setPreparedSourceLocation(preparedLocation);
        upgradeSource.setType(type);
        upgradeSource.setSourceLocation(location);

        defaultUpgradeSettings.copyFrom(settings);
        Properties extractedProperties = settings.getContext().getExtractedProperties();
        // Known keys are resolved from the extracted properties, with the current licenseKeyInfo
        // passed as input. The default key info is cleared before the keys are added, so keys from
        // an earlier source do not remain. The current info is updated instead of replaced.
        LicenseKeyInfo extractedKeysInfo = LicenseKeyInfo.resolveKnownKeysFromProperties(extractedProperties, licenseKeyInfo);
        defaultUpgradeLicenseKeyInfo.clearKey();
        defaultUpgradeLicenseKeyInfo.addKeysFrom(extractedKeysInfo);

        licenseKeyInfo.updateKeysFrom(extractedKeysInfo);

        upgradeSettings.copyFrom(settings);
        // Marks this step as changed only after all shared state has been written.
        stepsInfo.markChanged(UpgradeSourceResource.ID);

        return upgradeSource;
    }

    @RequestMapping(method = RequestMethod.GET)
    @ResponseBody
    public UpgradeSource get() {
        return upgradeSource;
    }

    @RequestMapping(value = "/check", method = RequestMethod.GET)
    @ResponseBody
    public synchronized void checkPath(@RequestParam("path") String path, @RequestParam("property") String property)
        throws ValidationException {
        // Runs only type detection and the helper's path check; nothing is stored.
        UpgradeSource.Type type = getUpgradeSourceType(path);
        ValidationResult validationResult = upgradeHelper.checkPath(type, path);
        if (validationResult.hasErrors()) {
          throw new ValidationException(validationResult);
        }
    }

    @NotNull
    private UpgradeSource.Type getUpgradeSourceType(@RequestParam("path") String path) {
        // Turns both a failed detection and a null type into a ValidationException, so callers get
        // either a type or an exception.
        TypeDetectionResult typeDetectionResult = upgradeHelper.detectType(path);
        if (typeDetectionResult.getValidationResult().hasErrors()) {
            throw new ValidationException(typeDetectionResult.getValidationResult());
        }

        UpgradeSource.Type type = typeDetectionResult.getType();
        if (type == null) {
            ValidationResult validationResult = new ValidationResult();
            validationResult.addError(
                    ValidationError.CANNOT_DETECT_UPGRADE_LOCATION_TYPE.toErrorInfo("type"));
            throw new ValidationException(validationResult);
        }
        return type;
    }

    @RequestMapping(value = "/clean", method = RequestMethod.POST)
    @ResponseBody
    public OldUpgradeDataInfo cleanOldUpgradeData() {
        // After a successful clean, any further call is rejected with an error on sourceLocation.
        if (oldUpgradeDataInfo.getCompleted()) {
            ValidationResult validationResult = new ValidationResult();
            validationResult.addError(
                    ValidationError.OLD_UPGRADE_DATA_ALREADY_REMOVED.toErrorInfo("sourceLocation")
            );
            throw new ValidationException(validationResult);
        }

        try {
            Path installationDir = Paths.get(wizardBackendConfig.getInstallationDirectory());
            String backupPathString = oldUpgradeDataInfo.getBackupPath();
            // A missing backup path is passed to the helper as null rather than converted into a
            // Path.
            Path backupPath = backupPathString != null ? Paths.get(backupPathString) : null;
            upgradeHelper.backupAndCleanOldUpgradeData(installationDir, backupPath);
            // completed is set only after the backup and clean succeed, so a failed attempt can be
            // retried. wizardInfo then revalidates the detected upgrade source using the helper.
            oldUpgradeDataInfo.setCompleted(true);
            wizardInfo.revalidateDetectedUpgradeSource(upgradeHelper);
            return oldUpgradeDataInfo;
        } catch (UpgradeValidationException e) {
            ValidationResult validationResult = new ValidationResult();
            // The helper's own error info is wrapped in a ValidationException, so clients get the
            // same error format as the other endpoints.
            validationResult.addError(e.getErrorInfo());
            throw new ValidationException(validationResult);
        }
    }

    @RequestMapping(value = "/clean", method = RequestMethod.GET)
    @ResponseBody
    public OldUpgradeDataInfo getOldUpgradeDataInfo() {
        return oldUpgradeDataInfo;
    }


    /**
     * Tracks the one-time cleanup of old upgrade data. The getter's JsonProperty writes completed
     * to output, while the ignored field and setter stop it from being set from input. backupPath
     * is read and written under its property name.
     */
    public static class OldUpgradeDataInfo {
        public static final String ID = "clean";
        public static final String COMPLETED_PROPERTY = "completed";
        public static final String BACKUP_PATH_PROPERTY = "backupPath";

        @JsonIgnore
        private boolean completed = false;
        @JsonProperty(BACKUP_PATH_PROPERTY)
        private String backupPath;

        @JsonProperty(COMPLETED_PROPERTY)
        public boolean getCompleted() {
            return completed;
        }

        @JsonIgnore
        public void setCompleted(boolean completed) {
            this.completed = completed;
        }

        public String getBackupPath() {
            return backupPath;
        }

        public void setBackupPath(String backupPath) {
            this.backupPath = backupPath;
        }
    }
}
