/*
 * Holds the settings the installer wizard backend works from: a token and its storage path,
 * product identity and versions, upgrade details, keystore settings, links, directories and
 * feature flags. The short constructor takes only the required values and delegates to the full
 * one, filling the rest with nulls, false, one true flag and an empty locale set. The full
 * constructor copies every argument, parses the minimal upgrade version into a Version, and wraps
 * the enabled services in an unmodifiable view. Most fields are fixed after construction; only the
 * post-completion URL, its context and the bundle-port flag have setters.
 */
package com.jetbrains.installer.model;

import com.jetbrains.bundle.BundleInstallationType;
import com.jetbrains.service.util.Version;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public class WizardBackendConfig {

    /**
     * Final and required, set once by either constructor together with the storage Path below.
     */
    @NotNull
    private final String wizardToken;

    @NotNull
    private final Path wizardTokenStorage;

    /**
     * Mutable, like its context and the bundle-port flag below; these three are the only fields
     * with setters.
     */
    private String urlToShowAfterCompletion;

    private String urlToShowAfterCompletionContext;

    /**
     * Read through isUrlToShowDependsOnBundlePort and changeable through its own setter,
     * separately from the URL itself.
     */
    private boolean urlToShowDependsOnBundlePort;

    private String installationUser;

    /**
     * Not declared final, yet no method reassigns it; only the full constructor sets it.
     */
    @NotNull
    private BundleInstallationType installationType;

    @NotNull
    private final String productFullVersion;

    private String productName;

    private String productPresentationName;

    /**
     * Stored already parsed; the full constructor receives it as a String and converts it with
     * Version.parseVersion.
     */
    private Version productUpgradeMinimalVersion;

    private String productScriptPath;

    private boolean externalHubPermitted;

    private boolean upgradeAvailable;

    private String productManufacturer;

    private String wizardBaseUrl;

    /**
     * The short constructor sets this to an empty set; the full constructor stores whatever
     * collection it receives as the same reference, without wrapping it.
     */
    private Collection<SupportedLocale> productLocales;

    private String localesCommunityLink;

    private boolean listenAddressEditableFlag;

    private String bundleServiceId;

    /**
     * Returned as is by getBundleServiceSecret and left null by the short constructor.
     */
    private String bundleServiceSecret;

    private String hubConfiguratorConfigFile;

    private String hubConfiguratorConfigFileInBackup;

    /**
     * The keystore path and password are final and required by both constructors, while the
     * key-entries password below is optional and left null by the short constructor.
     */
    @NotNull
    private final String additionalKeystorePath;

    @NotNull
    private final String additionalKeystorePassword;

    private String additionalKeystoreKeyEntriesPassword;

    private boolean upgradeDetected;

    /**
     * Set only through the full constructor; the short constructor leaves this and the other
     * upgrade fields null or false.
     */
    private String productPreviousFullVersion;

    private String installationDirectory;

    private String upgradeHelpLink;

    private String defaultUpgradeSourceLocation;

    /**
     * Required configuration and log directories; they are not final, but no method reassigns them
     * after construction.
     */
    @NotNull
    private Path confDir;

    @NotNull
    private Path bundleLogsDir;

    /**
     * Held as an unmodifiable view over the caller's collection, so code using the getter cannot
     * add or remove entries, though later changes the caller makes to the original still show
     * through.
     */
    @NotNull
    private final Collection<String> enabledProductServices;

    private final String whatsNewPageLink;

    private String tlsFilesGenerationPageLink;

    /**
     * Final feature flags; the short constructor sets forceWarningOnInvalidBaseUrlFlag to false
     * and httpsFeatureFlag to true.
     */
    private final boolean forceWarningOnInvalidBaseUrlFlag;
    private final boolean httpsFeatureFlag;

    /**
     * Convenience constructor taking only the required values. Every other string is null, every
     * other boolean is false except httpsFeatureFlag, which is true, and productLocales is an
     * empty set.
     */
    public WizardBackendConfig(@NotNull String wizardToken,
                               @NotNull Path wizardTokenStorage,
                               @NotNull String additionalKeystorePath,
                               @NotNull String additionalKeystorePassword,
                               @NotNull String productFullVersion,
                               @NotNull BundleInstallationType installationType,
                               @NotNull Collection<String> enabledProductServices,
                               @NotNull Path confDir,
                               @NotNull Path bundleLogsDir
    ) {
        // Arguments are positional and must follow the full constructor's order exactly; for
        // example, the trailing false, true, null fill forceWarningOnInvalidBaseUrlFlag,
        // httpsFeatureFlag and tlsFilesGenerationPageLink in that order.
        this(
                wizardToken,
                wizardTokenStorage,
                null,
                null,
                false,
                null,
                installationType,
                productFullVersion,
                null,
                null,
                null,
                null,
                false,
                false,
                null,
                null,
                Collections.emptySet(),
                null,
                false,
                null,
                null,
                null,
                null,
                additionalKeystorePath,
                additionalKeystorePassword,
                null,
                false,
                null,
                null,
                null,
                null,
                enabledProductServices,
                null,
                confDir,
                bundleLogsDir,
                false,
                true, null
        );
    }

    /**
     * Assigns each argument to its field; two of them are transformed: the minimal upgrade version
     * is parsed, and the enabled services are wrapped read-only.
     */
    public WizardBackendConfig(@NotNull String wizardToken,
                               @NotNull Path wizardTokenStorage,
                               String urlToShowAfterCompletion,
                               String urlToShowAfterCompletionContext,
                               boolean urlToShowDependsOnBundlePort,
                               String installationUser,
                               @NotNull BundleInstallationType installationType,
                               @NotNull String productFullVersion,
                               String productName,
                               String productPresentationName,
                               String productUpgradeMinimalVersion,
                               String productScriptPath,
                               boolean externalHubPermitted,
                               boolean upgradeAvailable,
                               String productManufacturer,
                               String wizardBaseUrl,
                               Collection<SupportedLocale> productLocales,
                               String localesCommunityLink,
                               boolean listenAddressEditableFlag,
                               String bundleServiceId,
                               String bundleServiceSecret,
                               String hubConfiguratorConfigFile,
                               String hubConfiguratorConfigFileInBackup,
                               @NotNull String additionalKeystorePath,
                               @NotNull String additionalKeystorePassword,
                               String additionalKeystoreKeyEntriesPassword,
                               boolean upgradeDetected,
                               String productPreviousFullVersion,
                               String installationDirectory,
                               String upgradeHelpLink,
                               String defaultUpgradeSourceLocation,
                               @NotNull Collection<String> enabledProductServices,
                               String whatsNewPageLink,
                               @NotNull Path confDir,
                               @NotNull Path bundleLogsDir,
                               boolean forceWarningOnInvalidBaseUrlFlag,
                               boolean httpsFeatureFlag,
                               String tlsFilesGenerationPageLink) {
        this.wizardToken = wizardToken;
        this.wizardTokenStorage = wizardTokenStorage;
        this.urlToShowAfterCompletion = urlToShowAfterCompletion;
        this.urlToShowAfterCompletionContext = urlToShowAfterCompletionContext;
        this.urlToShowDependsOnBundlePort = urlToShowDependsOnBundlePort;
        this.installationUser = installationUser;
        this.productFullVersion = productFullVersion;
        this.productName = productName;
        this.productPresentationName = productPresentationName;
        // Parsed here, so getProductUpgradeMinimalVersion returns a Version; under the short
        // constructor the input is null, and the stored value is whatever Version.parseVersion
        // returns for null.
        this.productUpgradeMinimalVersion = Version.parseVersion(productUpgradeMinimalVersion);
        this.productScriptPath = productScriptPath;
        this.externalHubPermitted = externalHubPermitted;
        this.upgradeAvailable = upgradeAvailable;
        this.productManufacturer = productManufacturer;
        this.wizardBaseUrl = wizardBaseUrl;
        this.productLocales = productLocales;
        this.localesCommunityLink = localesCommunityLink;
        this.listenAddressEditableFlag = listenAddressEditableFlag;
        this.bundleServiceId = bundleServiceId;
        this.bundleServiceSecret = bundleServiceSecret;
        this.hubConfiguratorConfigFile = hubConfiguratorConfigFile;
        this.hubConfiguratorConfigFileInBackup = hubConfiguratorConfigFileInBackup;
        this.additionalKeystorePath = additionalKeystorePath;
        this.additionalKeystorePassword = additionalKeystorePassword;
        this.additionalKeystoreKeyEntriesPassword = additionalKeystoreKeyEntriesPassword;
        this.upgradeDetected = upgradeDetected;
        this.productPreviousFullVersion = productPreviousFullVersion;
        this.installationDirectory = installationDirectory;
        this.upgradeHelpLink = upgradeHelpLink;
        this.defaultUpgradeSourceLocation = defaultUpgradeSourceLocation;
        this.installationType = installationType;
        // Wrapped once here, so every getEnabledProductServices call returns the same read-only
        // view.
        this.enabledProductServices = Collections.unmodifiableCollection(enabledProductServices);
        this.whatsNewPageLink = whatsNewPageLink;
        this.confDir = confDir;
        this.bundleLogsDir = bundleLogsDir;
        this.forceWarningOnInvalidBaseUrlFlag = forceWarningOnInvalidBaseUrlFlag;
        this.httpsFeatureFlag = httpsFeatureFlag;
        this.tlsFilesGenerationPageLink = tlsFilesGenerationPageLink;
    }

    @NotNull
    public String getWizardToken() {
        return wizardToken;
    }

    @NotNull
    public Path getWizardTokenStorage() {
        return wizardTokenStorage;
    }

    public String getUrlToShowAfterCompletion() {
        return urlToShowAfterCompletion;
    }

    /**
     * Replaces the post-completion URL after construction; the context and the bundle-port flag
     * change separately through their own setters.
     */
    public void setUrlToShowAfterCompletion(String urlToShowAfterCompletion) {
        this.urlToShowAfterCompletion = urlToShowAfterCompletion;
    }

    public boolean isUrlToShowDependsOnBundlePort() {
        return urlToShowDependsOnBundlePort;
    }

    public void setUrlToShowDependsOnBundlePort(boolean urlToShowDependsOnBundlePort) {
        this.urlToShowDependsOnBundlePort = urlToShowDependsOnBundlePort;
    }

    public String getInstallationUser() {
        return installationUser;
    }

    @NotNull
    public String getProductFullVersion() {
        return productFullVersion;
    }

    public String getUrlToShowAfterCompletionContext() {
        return urlToShowAfterCompletionContext;
    }

    public void setUrlToShowAfterCompletionContext(String urlToShowAfterCompletionContext) {
        this.urlToShowAfterCompletionContext = urlToShowAfterCompletionContext;
    }

    public String getProductPresentationName() {
        return productPresentationName;
    }

    public boolean isExternalHubPermitted() {
        return externalHubPermitted;
    }

    public boolean isUpgradeAvailable() {
        return upgradeAvailable;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductManufacturer() {
        return productManufacturer;
    }

    public String getWizardBaseUrl() {
        return wizardBaseUrl;
    }

    /**
     * Returns the stored collection itself, not a read-only view as getEnabledProductServices
     * does.
     */
    public Collection<SupportedLocale> getProductLocales() {
        return productLocales;
    }

    public String getLocalesCommunityLink() {
        return localesCommunityLink;
    }

    public boolean isListenAddressEditableFlag() {
        return listenAddressEditableFlag;
    }

    public String getBundleServiceId() {
        return bundleServiceId;
    }

    public String getBundleServiceSecret() {
        return bundleServiceSecret;
    }

    public String getHubConfiguratorConfigFile() {
        return hubConfiguratorConfigFile;
    }

    public String getHubConfiguratorConfigFileInBackup() {
        return hubConfiguratorConfigFileInBackup;
    }

    @NotNull
    public String getAdditionalKeystorePath() {
        return additionalKeystorePath;
    }

    @NotNull
    public String getAdditionalKeystorePassword() {
        return additionalKeystorePassword;
    }

    @NotNull
    public String getAdditionalKeystoreKeyEntriesPassword() {
        return additionalKeystoreKeyEntriesPassword;
    }

    public boolean isUpgradeDetected() {
        return upgradeDetected;
    }

    public String getProductPreviousFullVersion() { return productPreviousFullVersion; }

    public String getInstallationDirectory() {
        return installationDirectory;
    }

    public String getUpgradeHelpLink() {
        return upgradeHelpLink;
    }

    public String getDefaultUpgradeSourceLocation() {
        return defaultUpgradeSourceLocation;
    }

    public String getProductScriptPath() {
        return productScriptPath;
    }

    @NotNull
    public BundleInstallationType getInstallationType() {
        return installationType;
    }

    @NotNull
    public Collection<String> getEnabledProductServices() {
        // Returns the unmodifiable view built in the constructor; mutating calls on it throw
        // UnsupportedOperationException.
        return enabledProductServices;
    }

    /**
     * Returns the Version parsed at construction from the String argument, not the raw text.
     */
    public Version getProductUpgradeMinimalVersion() {
        return productUpgradeMinimalVersion;
    }

    public String getWhatsNewPageLink() {
        return whatsNewPageLink;
    }

    @NotNull
    public Path getConfDir() {
        return confDir;
    }

    @NotNull
    public Path getBundleLogsDir() {
        return bundleLogsDir;
    }

    /**
     * Fixed at construction; the short constructor sets this to false.
     */
    public boolean isForceWarningOnInvalidBaseUrlFlag() {
        return forceWarningOnInvalidBaseUrlFlag;
    }

    /**
     * Fixed at construction; the short constructor sets this to true, the only boolean it does not
     * default to false.
     */
    public boolean isHttpsFeatureFlag() {
        return httpsFeatureFlag;
    }

    public String getTlsFilesGenerationPageLink() {
        return tlsFilesGenerationPageLink;
    }
}
