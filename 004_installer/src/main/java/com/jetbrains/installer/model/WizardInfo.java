/*
 * Holds the read-only facts the setup wizard's client needs (product identity, locales, install
 * directory, feature flags and links) and exposes them as JSON through Jackson. Most setters are
 * marked @JsonIgnore, so Jackson writes these properties but does not set them from incoming JSON.
 * Two properties are computed on every read rather than stored. The file separator comes from the
 * running JVM. The upgrade-detected flag is derived from the injected backend config, the default
 * upgrade source and the old-upgrade data record. The cached validity flag changes only through
 * revalidateDetectedUpgradeSource or its setter; it starts as null and is left out of the JSON
 * while null.
 */
package com.jetbrains.installer.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jetbrains.bundle.BundleInstallationType;
import com.jetbrains.installer.model.blocks.UpgradeSource;
import com.jetbrains.installer.rest.UpgradeSourceResource;
import com.jetbrains.installer.validation.BundleUpgradeHelper;
import com.jetbrains.installer.validation.UpgradeSourceValidationResult;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;

import javax.annotation.Resource;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;
import static com.jetbrains.installer.model.blocks.UpgradeSource.Type.OLD_INSTALL_DIR;

public class WizardInfo {

    public static final String PRODUCT_PRESENTATION_NAME_PROPERTY = "productPresentationName";
    public static final String IS_UPGRADE_AVAILABLE_PROPERTY = "isUpgradeAvailable";
    public static final String IS_EXTERNAL_HUB_PERMITTED_PROPERTY = "isExternalHubPermitted";
    public static final String FILE_SEPARATOR_PROPERTY = "fileSeparator";
    public static final String IS_LISTEN_ADDRESS_EDITABLE_PROPERTY = "isListenAddressEditable";
    public static final String PRODUCT_FULL_VERSION_PROPERTY = "productFullVersion";
    public static final String PRODUCT_MANUFACTURER_PROPERTY = "productManufacturer";
    public static final String PRODUCT_NAME_PROPERTY = "productName";
    public static final String IS_UPGRADE_DETECTED_PROPERTY = "isUpgradeDetected";
    public static final String IS_DETECTED_UPGRADE_SOURCE_VALID_PROPERTY = "isDetectedUpgradeSourceValid";
    public static final String PRODUCT_SCRIPT_PATH = "productScriptPath";
    public static final String INSTALLATION_TYPE = "installationType";
    public static final String INSTALLATION_DIRECTORY_PROPERTY = "installationDirectory";
    public static final String WHATS_NEW_PAGE_LINK = "whatsNewPageLink";
    public static final String FORCE_WARNING_ON_INVALID_BASE_URL_FLAG = "forceWarningOnInvalidBaseUrlFlag";
    public static final String HTTPS_FEATURE_FLAG = "httpsFeatureFlag";
    public static final String TLS_FILES_GENERATION_PAGE_LINK = "tlsFilesGenerationPageLink";
    public static final String LOCALES_COMMUNITY_LINK = "localesCommunityLink";

    /**
     * Injected. isUpgradeDetected reads it to stop reporting an old-directory upgrade once that
     * upgrade is marked completed.
     */
    @Autowired
    UpgradeSourceResource.OldUpgradeDataInfo oldUpgradeDataInfo;

    @Autowired
    private WizardBackendConfig wizardBackendConfig;
    /**
     * Injected by bean name. A null bean, or one with a null source location, makes
     * isUpgradeDetected return false.
     */
    @Resource(name = "defaultUpgradeSource")
    private UpgradeSource defaultUpgradeSource;
    private String productPresentationName;
    private boolean isUpgradeAvailable;
    private boolean isExternalHubPermitted;
    private boolean isListenAddressEditable;
    private String productFullVersion;
    private String productManufacturer;
    private String productName;
    private String productScriptPath;
    private boolean forceWarningOnInvalidBaseUrlFlag;
    private boolean httpsFeatureFlag;
    private String tlsFilesGenerationPageLink;
    /**
     * Boxed so that null can mean "not validated". The field itself is hidden from Jackson; the
     * getter carries the JSON name and the NON_NULL rule.
     */
    @JsonIgnore
    private Boolean isDetectedUpgradeSourceValid;
    private BundleInstallationType installationType;
    /**
     * Serialized through the field annotation. The getter and setter here carry no Jackson
     * annotations of their own.
     */
    @JsonProperty
    private Collection<String> wizardLocales;
    @JsonProperty
    private Collection<SupportedLocale> availableProductLocales;
    private String localesCommunityLink;
    private String installationDirectory;
    /**
     * The JSON name is set on the field because its getter has no annotation.
     */
    @JsonProperty(WHATS_NEW_PAGE_LINK)
    private String whatsNewPageLink;


    /**
     * Has no backing field. The value is read from the server JVM at serialization time, for
     * example "\" on Windows and "/" on Unix.
     */
    @JsonProperty(FILE_SEPARATOR_PROPERTY)
    public String getFileSeparator() {
        return File.separator;
    }


    @JsonProperty(IS_EXTERNAL_HUB_PERMITTED_PROPERTY)
    public boolean isExternalHubPermitted() {
        return isExternalHubPermitted;
    }

    @JsonIgnore
    public void setExternalHubPermitted(boolean isExternalHubPermitted) {
        this.isExternalHubPermitted = isExternalHubPermitted;
    }

    @JsonProperty(PRODUCT_PRESENTATION_NAME_PROPERTY)
    public String getProductPresentationName() {
        return productPresentationName;
    }

    @JsonIgnore
    public void setProductPresentationName(String productPresentationName) {
        this.productPresentationName = productPresentationName;
    }

    @JsonProperty(IS_UPGRADE_AVAILABLE_PROPERTY)
    public boolean isUpgradeAvailable() {
        return isUpgradeAvailable;
    }

    @JsonIgnore
    public void setUpgradeAvailable(boolean isUpgradeAvailable) {
        this.isUpgradeAvailable = isUpgradeAvailable;
    }

    @JsonIgnore
    public void setProductFullVersion(String productFullVersion) {
        this.productFullVersion = productFullVersion;
    }

    @JsonProperty(PRODUCT_FULL_VERSION_PROPERTY)
    public String getProductFullVersion() {
        return productFullVersion;
    }

    @JsonIgnore
    public void setProductManufacturer(String productManufacturer) {
        this.productManufacturer = productManufacturer;
    }

    @JsonProperty(PRODUCT_MANUFACTURER_PROPERTY)
    public String getProductManufacturer() {
        return productManufacturer;
    }

    @JsonIgnore
    public void setProductName(String productName) {
        this.productName = productName;
    }

    @JsonProperty(PRODUCT_NAME_PROPERTY)
    public String getProductName() {
        return productName;
    }

    public Collection<String> getWizardLocales() {
        return wizardLocales;
    }

    public void setWizardLocales(Collection<String> wizardLocales) {
        this.wizardLocales = wizardLocales;
    }

    @JsonProperty(IS_LISTEN_ADDRESS_EDITABLE_PROPERTY)
    public boolean isListenAddressEditable() {
        return isListenAddressEditable;
    }

    @JsonIgnore
    public void setIsListenAddressEditable(boolean isListenAddressEditable) {
        this.isListenAddressEditable = isListenAddressEditable;
    }

    @JsonProperty(PRODUCT_SCRIPT_PATH)
    public String getProductScriptPath() {
        return productScriptPath;
    }

    @JsonIgnore
    public void setProductScriptPath(String productScriptPath) {
        this.productScriptPath = productScriptPath;
    }

    @JsonIgnore
    public void setAvailableProductLocales(Collection<SupportedLocale> availableProductLocales) {
        this.availableProductLocales = availableProductLocales;
    }

    @JsonProperty(LOCALES_COMMUNITY_LINK)
    public String getLocalesCommunityLink() {
        return localesCommunityLink;
    }

    @JsonIgnore
    public void setLocalesCommunityLink(String localesCommunityLink) {
        this.localesCommunityLink = localesCommunityLink;
    }

    @JsonProperty(INSTALLATION_TYPE)
    public BundleInstallationType getInstallationType() {
        return installationType;
    }

    @JsonIgnore
    public void setInstallationType(BundleInstallationType installationType) {
        this.installationType = installationType;
    }

    public Collection<SupportedLocale> getAvailableProductLocales() {
        return availableProductLocales;
    }

    @JsonIgnore
    public void setInstallationDirectory(String installationDirectory) {
        this.installationDirectory = installationDirectory;
    }

    @JsonProperty(INSTALLATION_DIRECTORY_PROPERTY)
    public String getInstallationDirectory() {
        return installationDirectory;
    }

    public String getWhatsNewPageLink() {
        return whatsNewPageLink;
    }

    @JsonIgnore
    public void setWhatsNewPageLink(String whatsNewPageLink) {
        this.whatsNewPageLink = whatsNewPageLink;
    }

    /**
     * Recomputed on every call. It returns true only when all of these hold: the backend config
     * reports a detected upgrade; the default source and its location are non-null; the source
     * type is OLD_INSTALL_DIR; both paths resolve to the same absolute path; and the old upgrade
     * is not completed. Relative paths resolve against the JVM working directory. Path.equals
     * compares without normalizing, so with working directory /opt, "youtrack" matches
     * "/opt/youtrack", but "/opt/a/../youtrack" does not.
     */
    @JsonProperty(IS_UPGRADE_DETECTED_PROPERTY)
    public boolean isUpgradeDetected() {
        if (!wizardBackendConfig.isUpgradeDetected() || defaultUpgradeSource == null || defaultUpgradeSource.getSourceLocation() == null) {
            return false;
        }

        Path installationDir = Paths.get(wizardBackendConfig.getInstallationDirectory()).toAbsolutePath();
        Path sourceLocation = Paths.get(defaultUpgradeSource.getSourceLocation()).toAbsolutePath();

        if (OLD_INSTALL_DIR.equals(defaultUpgradeSource.getType()) && installationDir.equals(sourceLocation)) {
            // Once the old-install data reports completion, no upgrade is reported any more, even
            // though the directories still match.
            return !oldUpgradeDataInfo.getCompleted();
        } else {
            return false;
        }
    }

    /**
     * Intentionally empty: the value is always derived by isUpgradeDetected, so anything passed
     * here is discarded.
     */
    @JsonIgnore
    public void setUpgradeDetected(boolean ignored) {
    }

    /**
     * Omitted from the JSON while null, that is, before revalidation has run or when no upgrade
     * was detected at that time.
     */
    @JsonInclude(NON_NULL)
    @JsonProperty(IS_DETECTED_UPGRADE_SOURCE_VALID_PROPERTY)
    public Boolean isDetectedUpgradeSourceValid() {
        return isDetectedUpgradeSourceValid;
    }

    /**
     * Takes a primitive, so it can only set true or false. Only revalidateDetectedUpgradeSource
     * can put the flag back to null.
     */
    @JsonIgnore
    public void setDetectedUpgradeSourceValid(boolean detectedUpgradeSourceValid) {
        isDetectedUpgradeSourceValid = detectedUpgradeSourceValid;
    }

    @JsonProperty(FORCE_WARNING_ON_INVALID_BASE_URL_FLAG)
    public boolean isForceWarningOnInvalidBaseUrlFlag() {
        return forceWarningOnInvalidBaseUrlFlag;
    }

    @JsonIgnore
    public void setForceWarningOnInvalidBaseUrlFlag(boolean forceWarningOnInvalidBaseUrlFlag) {
        this.forceWarningOnInvalidBaseUrlFlag = forceWarningOnInvalidBaseUrlFlag;
    }

    @JsonProperty(HTTPS_FEATURE_FLAG)
    public boolean isHttpsFeatureFlag() {
        return httpsFeatureFlag;
    }

    public void setHttpsFeatureFlag(boolean httpsFeatureFlag) {
        this.httpsFeatureFlag = httpsFeatureFlag;
    }

    /**
     * Refreshes the cached flag. When isUpgradeDetected is true, it validates the installation
     * directory as an OLD_INSTALL_DIR source and stores true only if the validation result has no
     * errors. Otherwise it clears the flag to null.
     */
    @JsonIgnore
    public void revalidateDetectedUpgradeSource(@NotNull BundleUpgradeHelper upgradeHelper) {
        if (isUpgradeDetected()) {
            // upgrade source validation required
            final String location = Paths.get(wizardBackendConfig.getInstallationDirectory()).toAbsolutePath().toString();
            final UpgradeSourceValidationResult sourceValidationResult = upgradeHelper.validate(OLD_INSTALL_DIR, location);
            isDetectedUpgradeSourceValid = !sourceValidationResult.getValidationResult().hasErrors();
        } else {
            // no upgrade source - no need to validate it
            isDetectedUpgradeSourceValid = null;
        }
    }

    @JsonIgnore
    public void setTlsFilesGenerationPageLink(String tlsFilesGenerationPageLink) {
        this.tlsFilesGenerationPageLink = tlsFilesGenerationPageLink;
    }

    @JsonProperty(TLS_FILES_GENERATION_PAGE_LINK)
    public String getTlsFilesGenerationPageLink() {
        return tlsFilesGenerationPageLink;
    }

}
