/*
 * Builds the installer wizard's Spring MVC setup and all of its shared beans from the servlet
 * context's init parameters. Most values start in getWizardBackendConfig and getBundleDefaults,
 * which read those parameters, and other bean methods copy from them into settings, license, hub
 * and upgrade objects. Upgrade data comes from a product-specific BundleUpgradeHelper, which
 * validates the old installation directory and extracts its settings. Several beans exist in
 * pairs, a "default" copy and a working copy, each built by the same private init method. The web
 * layer gets Jackson tweaks, a no-store cache interceptor and an authentication interceptor.
 */
package com.jetbrains.installer.config;

import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.jetbrains.bundle.BundleInstallationType;
import com.jetbrains.bundle.hub_client.util.HubClientProvider;
import com.jetbrains.bundle.hub_client.util.validation.AdditionalKeystore;
import com.jetbrains.bundle.util.auth.Authenticator;
import com.jetbrains.bundle.util.auth.impl.SimpleAuthenticator;
import com.jetbrains.installer.database.ExodusExplorer;
import com.jetbrains.installer.license.WizardLicenseCheckResult;
import com.jetbrains.installer.model.BundleDefaults;
import com.jetbrains.installer.model.KeyStoreContent;
import com.jetbrains.installer.model.LicenseAgreementsInfo;
import com.jetbrains.installer.model.PathInfo;
import com.jetbrains.installer.model.StepsInfo;
import com.jetbrains.installer.model.SupportedLocale;
import com.jetbrains.installer.model.WizardBackendConfig;
import com.jetbrains.installer.model.WizardInfo;
import com.jetbrains.installer.model.blocks.AdditionalKeystoreWrapper;
import com.jetbrains.installer.model.blocks.BasicSettings;
import com.jetbrains.installer.model.blocks.CommonSettings;
import com.jetbrains.installer.model.blocks.DumpContext;
import com.jetbrains.installer.model.blocks.DumpOnInstall;
import com.jetbrains.installer.model.blocks.DumpOnUpgrade;
import com.jetbrains.installer.model.blocks.HttpModeSettings;
import com.jetbrains.installer.model.blocks.HttpsModeSettings;
import com.jetbrains.installer.model.blocks.HubBundleServiceInfo;
import com.jetbrains.installer.model.blocks.HubSettings;
import com.jetbrains.installer.model.blocks.LicenseKeyInfo;
import com.jetbrains.installer.model.blocks.ServerConnectorModeSettings;
import com.jetbrains.installer.model.blocks.UpgradeSettings;
import com.jetbrains.installer.model.blocks.UpgradeSource;
import com.jetbrains.installer.rest.UpgradeSourceResource;
import com.jetbrains.installer.util.WizardHubUtil;
import com.jetbrains.installer.validation.BundleUpgradeHelper;
import com.jetbrains.installer.validation.DefaultUpgradeHelper;
import com.jetbrains.installer.validation.HubUpgradeHelper;
import com.jetbrains.installer.validation.UpgradeSourceValidationResult;
import com.jetbrains.installer.validation.UpgradeValidationException;
import com.jetbrains.installer.validation.UpsourceUpgradeHelper;
import com.jetbrains.installer.validation.YouTrackUpgradeHelper;
import com.jetbrains.service.util.BundleProperty;
import com.jetbrains.service.util.SecureMode;
import com.jetbrains.service.util.ServiceUtil;
import com.jetbrains.service.util.SystemUtil;
import com.jetbrains.service.util.UrlUtil;
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.CacheControl;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurationSupport;
import org.springframework.web.servlet.mvc.WebContentInterceptor;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;

@Configuration
public class AppConfig extends WebMvcConfigurationSupport {

    /**
     * getClass() is the runtime class, so log lines may carry the Spring-generated subclass name
     * rather than AppConfig.
     */
    protected final Logger LOG = LoggerFactory.getLogger(this.getClass());

    /**
     * Used both as the only wizard UI locale and as the preferred fallback when picking the
     * default product locale.
     */
    public static final String DEFAULT_LOCALE = "en-US";

    /**
     * Source of every init parameter read in this class; required ones go through
     * getRequiredInitParameter, optional ones are read directly and may be null.
     */
    @Autowired
    ServletContext context;

    /**
     * Mutable flag shared through the container; it always starts false.
     */
    @Bean(name = "isFinished")
    AtomicBoolean getFinished () {
        return new AtomicBoolean(false);
    }

    /**
     * Mutable flag seeded from the upgrade-detected init parameter; the config is parsed with
     * Boolean.valueOf, so an absent parameter yields false here.
     */
    @Bean(name = "upgradeMode")
    AtomicBoolean getUpgradeMode() {
        return new AtomicBoolean(getWizardBackendConfig().isUpgradeDetected());
    }

    @Bean(name = "exodusExplorer")
    ExodusExplorer getDatabaseExplorer() {
        return new ExodusExplorer();
    }

    /**
     * Kept as a separate instance from the basicSettings bean, though both are filled by
     * initBasicSettings from the same bundle defaults.
     */
    @Bean(name = "defaultBasicSettings")
    BasicSettings getDefaultBasicSettings() {
        BasicSettings defaultBasicSettings = new BasicSettings();
        initBasicSettings(defaultBasicSettings);
        return defaultBasicSettings;
    }

    /**
     * Scans a snapshot of every init parameter for service license keys; fails the bean if keys
     * for more than one service are present.
     */
    @Bean(name = "defaultLicenseKeyInfo")
    LicenseKeyInfo getDefaultLicenseKeyInfo() {
        Properties initParameters = getInitParameters();
        return resolveDefaultLicenseKeyInfoFromProperties(initParameters);
    }

    /**
     * Only when an upgrade is detected and the default upgrade settings carry a context does this
     * look in the properties extracted from the old installation, passing the install-time default
     * key along; every other case gives an empty LicenseKeyInfo.
     */
    @Bean(name = "defaultUpgradeLicenseKeyInfo")
    LicenseKeyInfo getDefaultUpgradeLicenseKeyInfo() {
        if (getWizardBackendConfig().isUpgradeDetected()) {
            final UpgradeSettings settings = getDefaultUpgradeSettings();
            // The context stays null when initUpgradeSettings did not copy extracted settings, for
            // example because validation of the old directory reported errors.
            if (settings.getContext() != null) {
                final Properties extractedProperties = settings.getContext().getExtractedProperties();
                return LicenseKeyInfo.resolveKnownKeysFromProperties(extractedProperties, getDefaultLicenseKeyInfo());
            }
        }
        return new LicenseKeyInfo();
    }

    /**
     * The helper returns a map from service id to its "license-key" value; its size decides the
     * outcome: zero leaves the result empty, one builds a key, more than one is an error.
     */
    private LicenseKeyInfo resolveDefaultLicenseKeyInfoFromProperties(@NotNull Properties extractedProperties) {
        final LicenseKeyInfo licenseKeyInfo = new LicenseKeyInfo();

        final Map<String, String> serviceToLicenseKey = PropertiesBasedConfigurationHelper.getHelper().getServicesPropertyValue(extractedProperties, "license-key");

        // With exactly one service, its user name is also required; the helper's mandatory lookup
        // is expected to reject a missing value.
        if (serviceToLicenseKey.size() == 1) {
            final String serviceId = serviceToLicenseKey.keySet().iterator().next();
            final String licenseKey = serviceToLicenseKey.get(serviceId);
            final String licenseUserName = PropertiesBasedConfigurationHelper.getHelper().getMandatoryServiceProperty(extractedProperties, serviceId, "license-user-name");
            final LicenseKeyInfo.LicenseKey licenseInfo = createDefaultLicenseKeyInfo(serviceId, licenseUserName, licenseKey);
            licenseKeyInfo.setKey(licenseInfo);
        } else if (serviceToLicenseKey.size() > 1) {
            throw new IllegalStateException(String.format("License keys belonging to different services %s were found. Single service with license key is supported only", new HashSet<>(serviceToLicenseKey.keySet())));
        }

        return licenseKeyInfo;
    }

    /**
     * Filled exactly like the hubSettings bean, as an untouched reference copy.
     */
    @Bean(name = "defaultHubSettings")
    HubSettings getDefaultHubSettings() {
        final HubSettings defaultHubSettings = new HubSettings();
        initHubSettings(defaultHubSettings);
        return defaultHubSettings;
    }

    /**
     * Same initialisation as the upgradeSource bean; stays at the UpgradeSource defaults when no
     * upgrade is detected.
     */
    @Bean(name = "defaultUpgradeSource")
    UpgradeSource getDefaultUpgradeSource() {
        final UpgradeSource defaultUpgradeSource = new UpgradeSource();
        initUpgradeSource(defaultUpgradeSource);
        return defaultUpgradeSource;
    }

    /**
     * Runs validation and extraction against the default upgrade source; the result feeds
     * getDefaultUpgradeLicenseKeyInfo.
     */
    @Bean(name = "defaultUpgradeSettings")
    UpgradeSettings getDefaultUpgradeSettings() {
        final UpgradeSettings settings = new UpgradeSettings();
        initUpgradeSettings(settings, getDefaultUpgradeSource());
        return settings;
    }

    /**
     * Picks a helper by product name, ignoring case: "YouTrack" or "youtrack" both give
     * YouTrackUpgradeHelper; any unknown name logs a warning and falls back to
     * DefaultUpgradeHelper.
     */
    @Bean
    BundleUpgradeHelper getUpgradeHelper() {
        final String productName = getWizardBackendConfig().getProductName();

        if ("youtrack".equalsIgnoreCase(productName)) {
            return new YouTrackUpgradeHelper();
        }

        if ("hub".equalsIgnoreCase(productName)) {
            return new HubUpgradeHelper();
        }

        if ("upsource".equalsIgnoreCase(productName)) {
            return new UpsourceUpgradeHelper();
        }

        LOG.warn("No special upgrade helper found! DefaultUpgradeHelper will be used.");
        return new DefaultUpgradeHelper();

    }

    /**
     * Each field comes from an init parameter named after the bundle property plus ".default" (see
     * getBundlePropertyDefault); missing ones stay null unless a fallback is given.
     */
    @Bean
    BundleDefaults getBundleDefaults() {
        final BundleDefaults defaults = new BundleDefaults();

        defaults.setDataDir(getBundlePropertyDefault(BundleProperty.DATA_DIR.getName()));
        defaults.setBackupsDir(getBundlePropertyDefault(BundleProperty.BACKUPS_DIR.getName()));
        defaults.setLogsDir(getBundlePropertyDefault(BundleProperty.LOGS_DIR.getName()));
        defaults.setTempDir(getBundlePropertyDefault(BundleProperty.TEMP_DIR.getName()));

        String baseUrl = getBundlePropertyDefault(BundleProperty.BASE_URL.getName());
        // Slashes are trimmed from the configured base URL before it becomes the default that
        // BasicSettings copies.
        defaults.setBaseUrl(UrlUtil.trimSlashes(baseUrl));

        defaults.setBundleListenPort(getBundlePropertyDefault(BundleProperty.LISTEN_PORT.getName()));

        final String tlsServerCertKeyStorePassword = getBundlePropertyDefault(BundleProperty.TLS_SERVER_CERT_KEYSTORE_PASSWORD.getName());
        defaults.setTlsServerCertKeyStorePassword(tlsServerCertKeyStorePassword);

        final String tlsServerCertKeyStoreKeyAlias = getBundlePropertyDefault(BundleProperty.TLS_SERVER_CERT_KEYSTORE_KEY_ALIAS.getName());
        defaults.setTlsServerCertKeyStoreKeyAlias(tlsServerCertKeyStoreKeyAlias);

        final String tlsServerCertKeyStoreKeyPassword = getBundlePropertyDefault(BundleProperty.TLS_SERVER_CERT_KEYSTORE_KEY_PASSWORD.getName());
        defaults.setTlsServerCertKeyStoreKeyPassword(tlsServerCertKeyStoreKeyPassword);

        final String tlsRedirectionFromHttpFlag = getBundlePropertyDefault(BundleProperty.TLS_REDIRECT_FROM_HTTP_FLAG.getName());
        defaults.setTlsRedirectionFromHttpFlag(tlsRedirectionFromHttpFlag);

        final String tlsRedirectFromHttpListenPort = getBundlePropertyDefault(BundleProperty.TLS_REDIRECT_FROM_HTTP_LISTEN_PORT.getName());
        defaults.setTlsRedirectionFromHttpListenPort(tlsRedirectFromHttpListenPort);

        // Both default ports are mandatory; a missing one throws IllegalStateException and the
        // bean is not created.
        final String defaultNonSecurePort = getRequiredInitParameter("jetbrains.bundle.default-non-secure-port");
        final String defaultSecurePort = getRequiredInitParameter("jetbrains.bundle.default-secure-port");

        // Boolean.valueOf treats a null or non-"true" flag as false, so redirection is off unless
        // the default says "true" in any case.
        final ServerConnectorModeSettings connectorSettings =
                getDefaultServerConnectorModeSettings(defaultNonSecurePort, defaultSecurePort, Boolean.valueOf(tlsRedirectionFromHttpFlag));

        defaults.setServerConnectorModeSettings(connectorSettings);

        // Starts with an empty KeyStoreContent; no stored certificate content is read here.
        defaults.setSecureContent(new KeyStoreContent());

        // Defaults to not reusing an old server certificate.
        defaults.setUseOldServerCertFlag(false);

        defaults.setRootUser(getBundlePropertyDefault(BundleProperty.ROOT_USER.getName()));

        // The hub disable flag is looked up under the property name built for the "hub" service;
        // absent means false.
        defaults.setDisableInternalHub(Boolean.valueOf(getBundlePropertyDefault(BundleProperty.constructDisableServiceProperty("hub", false))));

        // Anonymous access defaults to true when no default parameter exists; only an explicit
        // non-"true" value turns it off.
        defaults.setAllowAnonymousAccess(Boolean.valueOf(getBundlePropertyDefault(BundleProperty.ALLOW_ANONYMOUS_ACCESS.getName(), Boolean.TRUE.toString())));

        final String locale = getBundlePropertyDefault(BundleProperty.LOCALE.getName());
        defaults.setLocale(locale);

        return defaults;
    }

    /**
     * Chooses the connector settings subtype from the secure-mode default, then records the port
     * defaults and redirection flag on whichever subtype was built.
     */
    @NotNull
    private ServerConnectorModeSettings getDefaultServerConnectorModeSettings(
            final String defaultNonSecurePort,
            final String defaultSecurePort,
            final boolean tlsRedirectionFromHttpFlag)
    {
        // An absent secure-mode parameter is treated as the DISABLE mode, so plain HTTP is the
        // default.
        final String defaultSecureMode = getBundlePropertyDefault(BundleProperty.SECURE_MODE.getName(), SecureMode.DISABLE.getName());

        final ServerConnectorModeSettings connectorSettings;

        // Plain HTTP listens only on the non-secure port.
        if (SecureMode.DISABLE.getName().equals(defaultSecureMode)) {

            final HttpModeSettings httpSettings = new HttpModeSettings();

            httpSettings.setNonSecureListenPort(defaultNonSecurePort);

            connectorSettings = httpSettings;
        } else if (SecureMode.TLS.getName().equals(defaultSecureMode)) {

            // In TLS mode the secure port is the listen port, and the non-secure port is reused as
            // the port for redirecting HTTP to HTTPS.
            final HttpsModeSettings httpsSettings = new HttpsModeSettings();

            httpsSettings.setSecureListenPort(defaultSecurePort);

            httpsSettings.setNonSecureRedirectListenPort(defaultNonSecurePort);

            httpsSettings.setRedirectionFromHttpEnabled(tlsRedirectionFromHttpFlag);

            connectorSettings = httpsSettings;

        } else {
            // Any mode name other than the DISABLE and TLS names, compared case-sensitively, fails
            // bean creation.
            throw new IllegalStateException("Unsupported secure mode: " + defaultSecureMode);
        }

        // The listen address may be null when no default is configured.
        connectorSettings.setListenAddress(getBundlePropertyDefault(BundleProperty.LISTEN_ADDRESS.getName()));

        // Both defaults are stored in either mode, so the non-chosen port is still available on
        // the settings object.
        connectorSettings.setDefaultNonSecureListenPort(defaultNonSecurePort);
        connectorSettings.setDefaultSecureListenPort(defaultSecurePort);

        connectorSettings.setDefaultRedirectionFromHttpFlag(tlsRedirectionFromHttpFlag);

        return connectorSettings;
    }

    @Bean
    @Override
    public RequestMappingHandlerAdapter requestMappingHandlerAdapter() {
        return super.requestMappingHandlerAdapter();
    }

    @Override
    protected void configureMessageConverters(List<HttpMessageConverter<?>> converters) {
        // Overriding configureMessageConverters with a non-empty list suppresses Spring's
        // defaults, so they are added here explicitly before the Jackson ones are adjusted.
        addDefaultHttpMessageConverters(converters);

        // Every Jackson converter in the list is customised, not just the first.
        for (HttpMessageConverter c : converters) {
            if (c instanceof MappingJackson2HttpMessageConverter) {
                MappingJackson2HttpMessageConverter mc = (MappingJackson2HttpMessageConverter) c;
                ObjectMapper objectMapper = mc.getObjectMapper();
                customizeObjectMapper(objectMapper);
            }
        }
    }

    /**
     * Applies two mapper settings to each JSON converter.
     */
    private void customizeObjectMapper(@NotNull ObjectMapper objectMapper) {
        // With this off, Jackson will not fill collection or map properties through their getters
        // when a setter is missing.
        objectMapper.configure(MapperFeature.USE_GETTERS_AS_SETTERS, false);
        // Serialization then does not fail when an unwrapped property carries type identifiers.
        objectMapper.configure(SerializationFeature.FAIL_ON_UNWRAPPED_TYPE_IDENTIFIERS, false);
    }

    @Bean
    WizardHubUtil getWizardHubUtil() {
        return new WizardHubUtil();
    }

    /**
     * Required parameters throw IllegalStateException when absent; optional ones pass through as
     * null, and optional booleans become false through Boolean.valueOf.
     */
    @Bean
    WizardBackendConfig getWizardBackendConfig() {
        // The same value fills both consecutive keystore password arguments below.
        final String keyEntriesPassword = getRequiredInitParameter("jetbrains.bundle.additional-keystore-store-password");

        // Arguments are positional; an unknown installation type name makes
        // BundleInstallationType.valueOf throw IllegalArgumentException, and enabled services are
        // split on commas without trimming, so "a, b" yields "a" and " b".
        return new WizardBackendConfig(
                getRequiredInitParameter("jetbrains.bundle.wizard.auth.token"),
                Paths.get(getRequiredInitParameter("jetbrains.bundle.wizard.auth.token.storage")),
                getRequiredInitParameter("jetbrains.bundle.wizard.service_for_redirection.url"),
                getRequiredInitParameter("jetbrains.bundle.wizard.service_for_redirection.context"),
                Boolean.valueOf(context.getInitParameter("jetbrains.bundle.wizard.service_for_redirection.depends_on_bundle_port")),
                context.getInitParameter("jetbrains.bundle.wizard.installation.user"),
                BundleInstallationType.valueOf(getRequiredInitParameter("jetbrains.bundle.wizard.installation.type")),
                getRequiredInitParameter("jetbrains.bundle.wizard.product.full_version"),
                getRequiredInitParameter("jetbrains.bundle.product.name"),
                getRequiredInitParameter("jetbrains.bundle.wizard.product.presentation_name"),
                context.getInitParameter("jetbrains.bundle.product.upgrade.minimal.version"),
                context.getInitParameter("jetbrains.bundle.wizard.product.script.path"),
                Boolean.valueOf(context.getInitParameter("jetbrains.bundle.wizard.external_hub_permitted")),
                Boolean.valueOf(context.getInitParameter("jetbrains.bundle.wizard.upgrade_available")),
                context.getInitParameter("jetbrains.bundle.product.manufacturer"),
                getRequiredInitParameter("jetbrains.bundle.wizard.base_url"),
                getSupportedLocales(),
                context.getInitParameter("jetbrains.bundle.wizard.locales.community.link"),
                Boolean.valueOf(context.getInitParameter("jetbrains.bundle.listen_address.is_editable")),
                getRequiredInitParameter("jetbrains.bundle.hub-service-id"),
                getRequiredInitParameter("jetbrains.bundle.hub-service-secret"),
                context.getInitParameter("jetbrains.bundle.wizard.hub-configurator-config-file"),
                context.getInitParameter("jetbrains.bundle.wizard.configurator-config-file-in-backup"),
                getRequiredInitParameter("jetbrains.bundle.additional-keystore-path"),
                keyEntriesPassword,
                keyEntriesPassword,
                Boolean.valueOf(context.getInitParameter("jetbrains.bundle.wizard.upgrade_detected")),
                context.getInitParameter("jetbrains.bundle.wizard.product.previous_full_version"),
                PathInfo.ensureEndsAsDir(getRequiredInitParameter("jetbrains.bundle.wizard.installation.directory")),
                context.getInitParameter("jetbrains.bundle.upgrade.help-link"),
                context.getInitParameter("jetbrains.bundle.upgrade.default-location"),
                Arrays.asList(getRequiredInitParameter("jetbrains.bundle.enabled.product.services").split(",")),
                context.getInitParameter("jetbrains.bundle.whats-new-page-link"),
                Paths.get(getRequiredInitParameter("jetbrains.bundle.conf-path")),
                Paths.get(getRequiredInitParameter("jetbrains.bundle.logs-path")),
                Boolean.valueOf(context.getInitParameter("jetbrains.bundle.force-warning-on-invalid-base-url")),
                Boolean.valueOf(context.getInitParameter("jetbrains.bundle.https-feature-flag")),
                context.getInitParameter("jetbrains.bundle.tls-files-generation-help-page-link"));
    }

    @Bean
    DumpContext getDumpContext() {
        return new DumpContext();
    }

    /**
     * Returns the parameter value or throws IllegalStateException naming it; an empty string
     * counts as set and is returned as is.
     */
    @NotNull
    private String getRequiredInitParameter(String name) {
        final String urlToShowAfterCompletion = context.getInitParameter(name);

        if (urlToShowAfterCompletion == null) {
            throw new IllegalStateException("Servlet context init parameter '" + name + "' must be set");
        }

        return urlToShowAfterCompletion;
    }

    /**
     * Presentation data for the wizard, copied from the backend config.
     */
    @Bean
    WizardInfo getWizardInfo() {
        final WizardBackendConfig backendConfig = getWizardBackendConfig();
        final WizardInfo info = new WizardInfo();
        info.setProductPresentationName(backendConfig.getProductPresentationName());
        info.setExternalHubPermitted(backendConfig.isExternalHubPermitted());
        info.setUpgradeAvailable(backendConfig.isUpgradeAvailable());
        info.setProductFullVersion(backendConfig.getProductFullVersion());
        info.setProductManufacturer(backendConfig.getProductManufacturer());
        info.setProductName(backendConfig.getProductName());
        // Wizard locales are fixed to the default locale, while product locales come from the init
        // parameters.
        info.setWizardLocales(getWizardLocales());
        info.setLocalesCommunityLink(backendConfig.getLocalesCommunityLink());
        info.setAvailableProductLocales(backendConfig.getProductLocales());
        info.setIsListenAddressEditable(backendConfig.isListenAddressEditableFlag());
        info.setProductScriptPath(backendConfig.getProductScriptPath());
        info.setInstallationType(backendConfig.getInstallationType());
        // The installation directory is normalised to end as a directory again, even though the
        // config already applied ensureEndsAsDir.
        info.setInstallationDirectory(PathInfo.ensureEndsAsDir(backendConfig.getInstallationDirectory()));
        info.setWhatsNewPageLink(backendConfig.getWhatsNewPageLink());
        info.setForceWarningOnInvalidBaseUrlFlag(backendConfig.isForceWarningOnInvalidBaseUrlFlag());
        info.setHttpsFeatureFlag(backendConfig.isHttpsFeatureFlag());
        info.setTlsFilesGenerationPageLink(backendConfig.getTlsFilesGenerationPageLink());
        return info;
    }

    /**
     * Always a one-element list holding DEFAULT_LOCALE.
     */
    private Collection<String> getWizardLocales() {
        final Collection<String> locales = new ArrayList<>(1);
        locales.add(DEFAULT_LOCALE);
        return locales;
    }

    /**
     * Working copy of the basic settings, built the same way as defaultBasicSettings but as its
     * own instance.
     */
    @Bean(name = "basicSettings")
    @DumpOnInstall
    BasicSettings getBasicSettings() {
        final BasicSettings basicSettings = new BasicSettings();
        initBasicSettings(basicSettings);
        return basicSettings;
    }

    @Bean
    StepsInfo getStepsInfo() {
        return new StepsInfo();
    }

    @Bean
    @DumpOnUpgrade
    @DumpOnInstall
    CommonSettings getCommonSettings() {
        return new CommonSettings();
    }

    /**
     * Copies bundle defaults into the settings; directory paths are normalised to end as
     * directories.
     */
    private void initBasicSettings(final BasicSettings settings) {
        final WizardBackendConfig config = getWizardBackendConfig();

        final BundleDefaults bundleDefaults = getBundleDefaults();

        settings.setBaseUrl(bundleDefaults.getBaseUrl());
        settings.setDataDir(PathInfo.ensureEndsAsDir(bundleDefaults.getDataDir()));
        settings.setBackupsDir(PathInfo.ensureEndsAsDir(bundleDefaults.getBackupsDir()));
        settings.setLogsDir(PathInfo.ensureEndsAsDir(bundleDefaults.getLogsDir()));
        settings.setTempDir(PathInfo.ensureEndsAsDir(bundleDefaults.getTempDir()));
        // Statistics upload is switched on by default regardless of any init parameter.
        settings.setStatisticsUpload(true);
        // The product locale falls back through getDefaultProductLocale and may be null when no
        // product locales are configured.
        settings.setProductLocale(getDefaultProductLocale(config.getProductLocales(), bundleDefaults));

        settings.setUseOldServerCertFlag(bundleDefaults.isUseOldServerCertFlag());

        settings.setSecureContent(bundleDefaults.getSecureContent());

        settings.setServerConnectorModeSettings(bundleDefaults.getServerConnectorModeSettings());
    }

    /**
     * Starts from the install-time default key, then applies any key found in the old
     * installation.
     */
    @Bean(name = "licenseKeyInfo")
    @DumpOnInstall
    @DumpOnUpgrade
    LicenseKeyInfo getLicenseKey() {
        final LicenseKeyInfo licenseKeyInfo = new LicenseKeyInfo();

        licenseKeyInfo.addKeysFrom(getDefaultLicenseKeyInfo());

        // Called after addKeysFrom so that upgrade data is applied on top of the defaults rather
        // than replaced by them.
        licenseKeyInfo.updateKeysFrom(getDefaultUpgradeLicenseKeyInfo());

        return licenseKeyInfo;
    }

    /**
     * Snapshot of every init parameter as Properties, so the helper can scan them by name.
     */
    @NotNull
    private Properties getInitParameters() {
        final Enumeration<String> initParameterNames = context.getInitParameterNames();

        final Properties result = new Properties();
        while (initParameterNames.hasMoreElements()) {
            final String paramName = initParameterNames.nextElement();
            result.setProperty(paramName, context.getInitParameter(paramName));
        }
        return result;
    }

    /**
     * Builds a license key object from the service's version numbers and first major release date,
     * then checks its status.
     */
    private LicenseKeyInfo.LicenseKey createDefaultLicenseKeyInfo(@NotNull String serviceId, @NotNull String licenseUserName, @NotNull String licenseKey) {
        // Version parts are optional; missing or non-numeric values become null.
        final Integer distMajorVersion = getOptionalIntegerInitParameter(PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(serviceId, "product-major-version"));
        final Integer distMinorVersion = getOptionalIntegerInitParameter(PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(serviceId, "product-minor-version"));
        final Integer distBuildNumber = getOptionalIntegerInitParameter(PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(serviceId, "product-build-number"));
        final String firstMajorReleaseDateProperty = context.getInitParameter(PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(serviceId, "first-major-release-date"));

        final Date firstMajorReleaseDate;
        try {
            // The date must match yyyy-MM-dd, for example "2020-03-15"; a ParseException is
            // rethrown as IllegalStateException with the raw value.
            firstMajorReleaseDate = ServiceUtil.parseDate(firstMajorReleaseDateProperty, "yyyy-MM-dd");
        } catch (ParseException e) {
            throw new IllegalStateException("Can't parse major release date: " + firstMajorReleaseDateProperty, e);
        }

        final LicenseKeyInfo.LicenseKey licenseInfo =
                new LicenseKeyInfo.LicenseKey(serviceId, licenseUserName, licenseKey, distMajorVersion, distMinorVersion, distBuildNumber, firstMajorReleaseDate);

        final WizardLicenseCheckResult.Status status = licenseInfo.getStatus();
        // A status other than OK only logs a warning; the key is still returned and used as the
        // default.
        if (status != WizardLicenseCheckResult.Status.OK) {
            LOG.warn("Invalid default license for " + serviceId +  ": " + status.name());
        }
        return licenseInfo;
    }

    /**
     * Absent parameter gives null; a non-integer such as "7a" logs a warning and also gives null,
     * so callers cannot tell the two apart.
     */
    private Integer getOptionalIntegerInitParameter(String name) {
        final String value = context.getInitParameter(name);
        if (value == null) {
            return null;
        }
        try {
            return Integer.valueOf(value);
        } catch (Exception e) {
            LOG.warn("Incorrect init parameter " + name + ". Integer expected!");
            return null;
        }
    }

    /**
     * Picks the configured default locale if the product supports it, else DEFAULT_LOCALE if
     * supported, else the first product locale; null when there are none.
     */
    private static String getDefaultProductLocale(@NotNull Collection<SupportedLocale> productLocales, @NotNull BundleDefaults bundleDefaults) {
        if (!productLocales.isEmpty()) {
            final String defaultLocale = bundleDefaults.getLocale();
            // Example: product locales [de-DE, en-US] with default "fr-FR" skips this branch and
            // returns en-US below.
            if (defaultLocale != null && SupportedLocale.containsLocale(productLocales, defaultLocale)) {
                return defaultLocale;
            }

            if (SupportedLocale.containsLocale(productLocales, DEFAULT_LOCALE)) {
                return DEFAULT_LOCALE;
            } else {
                // Example: product locales [de-DE, ja-JP] with no usable default return de-DE;
                // non-community locales come first in the list built by getSupportedLocales.
                return productLocales.iterator().next().getLocale();
            }
        } else {
            // Callers must accept a null product locale when no locales are configured.
            return null;
        }
    }

    /**
     * Working copy of the hub settings, a separate instance from defaultHubSettings.
     */
    @Bean(name = "hubSettings")
    @DumpOnInstall
    HubSettings getHubSettings() {
        final HubSettings hubSettings = new HubSettings();
        initHubSettings(hubSettings);
        return hubSettings;
    }

    /**
     * Starts every hub settings object with no hub URL and no root password, so these must be
     * entered in the wizard.
     */
    private void initHubSettings(final HubSettings settings) {
        final WizardInfo info = getWizardInfo();
        final BundleDefaults bundleDefaults = getBundleDefaults();
        settings.setHubUrl(null);
        // The internal hub is disabled only when an external hub is permitted and the bundle
        // default also asks for it; either flag being false keeps it enabled.
        settings.setDisableInternalHub(info.isExternalHubPermitted() && bundleDefaults.isDisableInternalHub());
        settings.setRootUser(bundleDefaults.getRootUser());
        settings.setRootPassword(null);
        settings.setAllowAnonymousAccess(bundleDefaults.getAllowAnonymousAccess());
    }

    /**
     * Runs validation and extraction against the upgradeSource bean; stays at UpgradeSettings
     * defaults if anything fails.
     */
    @Bean(name = "upgradeSettings")
    @DumpOnUpgrade
    UpgradeSettings getUpgradeSettings() {
        final UpgradeSettings settings = new UpgradeSettings();

        initUpgradeSettings(settings, getUpgradeSource());

        return settings;
    }

    /**
     * Validates the source, extracts settings from the prepared location, and copies them into the
     * target only when every step succeeded.
     */
    private void initUpgradeSettings(@NotNull UpgradeSettings settings, @NotNull UpgradeSource upgradeSource) {
        final BundleUpgradeHelper upgradeHelper = getUpgradeHelper();
        // Validation runs on each call, even if initUpgradeSource already validated the same type
        // and location.
        final UpgradeSourceValidationResult sourceValidationResult = upgradeHelper.validate(upgradeSource.getType(), upgradeSource.getSourceLocation());

        // A source with validation errors leaves the settings untouched rather than throwing.
        if (!sourceValidationResult.getValidationResult().hasErrors()) {
            final Path preparedLocation = sourceValidationResult.getPreparedSourceLocation();
            // A clean result may still carry no prepared location, in which case there is nothing
            // to extract from.
            if (preparedLocation != null) {

                final UpgradeSettings upgradeSettings = upgradeHelper.extractSettings(
                    upgradeSource.getType(),
                    preparedLocation,
                    sourceValidationResult.getProperties(),
                    sourceValidationResult.getValidationResult());

                // extraction may add errors to the validation result; copy only if it stayed clean
                if (upgradeSettings != null) {
                    if (!sourceValidationResult.getValidationResult().hasErrors()) {
                        settings.copyFrom(upgradeSettings);
                    }
                }
            }
        }
    }

    @Bean(name = "upgradeSource")
    UpgradeSource getUpgradeSource() {
        final UpgradeSource upgradeSource = new UpgradeSource();
        initUpgradeSource(upgradeSource);
        return upgradeSource;
    }

    /**
     * Marks the old-upgrade data step as completed when no upgrade is detected; otherwise asks the
     * upgrade helper where the old installation's data is backed up.
     */
    @Bean
    UpgradeSourceResource.OldUpgradeDataInfo getOldUpgradeDataInfo() throws UpgradeValidationException {
        final UpgradeSourceResource.OldUpgradeDataInfo oldUpgradeDataInfo = new UpgradeSourceResource.OldUpgradeDataInfo();
        final WizardBackendConfig wizardBackendConfig = getWizardBackendConfig();
        // Without a detected upgrade there is no old data, so the step counts as done and the
        // backup path stays null.
        if (!wizardBackendConfig.isUpgradeDetected()) {
            oldUpgradeDataInfo.setCompleted(true);
        }
        // On a fresh object the backup path is null, so this runs whenever an upgrade was
        // detected.
        if (!oldUpgradeDataInfo.getCompleted() && oldUpgradeDataInfo.getBackupPath() == null) {
            final String installationDirectory = wizardBackendConfig.getInstallationDirectory();
            if (installationDirectory != null) {
                final BundleUpgradeHelper upgradeHelper = getUpgradeHelper();
                // The helper derives the backup directory from the installation directory; the
                // result is stored as a string.
                final Path backupPath = upgradeHelper.getOldUpgradeDataBackupDirectory(Paths.get(installationDirectory));
                oldUpgradeDataInfo.setBackupPath(backupPath.toString());
            }
        }

        return oldUpgradeDataInfo;
    }

    /**
     * With a detected upgrade, points the source at the installation directory as an old install
     * directory; otherwise leaves the source at its defaults.
     */
    private void initUpgradeSource(final UpgradeSource upgradeSource) {
        final WizardBackendConfig config = getWizardBackendConfig();
        if (config.isUpgradeDetected()) {
            upgradeSource.setType(UpgradeSource.Type.OLD_INSTALL_DIR);
            upgradeSource.setSourceLocation(config.getInstallationDirectory());
            UpgradeSourceValidationResult sourceValidationResult = getUpgradeHelper().validate(upgradeSource.getType(), upgradeSource.getSourceLocation());
            if (!sourceValidationResult.getValidationResult().hasErrors()) {
                // The prepared location is set only after clean validation, so on errors it stays
                // unset while type and location remain filled.
                upgradeSource.setPreparedSourceLocation(sourceValidationResult.getPreparedSourceLocation());
            }
        }
    }

    /**
     * Collects one agreement entry per service that defines a license agreement path among the
     * init parameters.
     */
    @Bean
    LicenseAgreementsInfo getLicenceInfo() {
        final LicenseAgreementsInfo info = new LicenseAgreementsInfo();

        final Enumeration<String> initParameterNames = context.getInitParameterNames();
        final List<LicenseAgreementsInfo.LicenseAgreementInfo> licenses = new ArrayList<>();
        while (initParameterNames.hasMoreElements()) {
            final String paramName = initParameterNames.nextElement();
            final String serviceIdPrefix = PropertiesBasedConfigurationHelper.getHelper().parseServiceIdPrefix(paramName);
            // Only parameters that have a service id prefix and end with ".license.agreement.path"
            // count; each such parameter yields exactly one entry.
            if (serviceIdPrefix != null && paramName.endsWith(".license.agreement.path")) {
                // The service name is the second dot-separated segment of the prefix, and is then
                // used to build the names of the path and product-name parameters.
                String serviceName = serviceIdPrefix.split(Pattern.quote("."))[1];
                // Checked only when Java assertions are enabled.
                assert serviceName.length() > 0;
                // The product name parameter is optional; a missing one leaves a null product name
                // in the entry.
                final String licensePath = context.getInitParameter(PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(serviceName, "license.agreement.path"));
                final String licenseProductName = context.getInitParameter(PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(serviceName, "license.agreement.product.name"));
                final LicenseAgreementsInfo.LicenseAgreementInfo licenseAgreementInfo = new LicenseAgreementsInfo.LicenseAgreementInfo();
                licenseAgreementInfo.setProductName(licenseProductName);
                licenseAgreementInfo.setDocumentPath(licensePath);
                licenses.add(licenseAgreementInfo);
            }
        }
        info.setLicenseAgreements(licenses);
        return info;
    }

    /**
     * Opens the additional keystore at the configured path with the configured password; keystore
     * and I/O errors propagate out of bean creation.
     */
    @Bean
    @DumpOnUpgrade
    @DumpOnInstall
    protected AdditionalKeystoreWrapper getAdditionalKeystore() throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        WizardBackendConfig config = getWizardBackendConfig();

        return new AdditionalKeystoreWrapper(new AdditionalKeystore(Paths.get(config.getAdditionalKeystorePath()),
                config.getAdditionalKeystorePassword()));
    }

    /**
     * Builds the hub client from the additional keystore bean, so both share the same loaded
     * keystore.
     */
    @Bean
    HubClientProvider getHubClientProvider() throws CertificateException, NoSuchAlgorithmException,
            KeyStoreException, IOException {
        final WizardBackendConfig config = getWizardBackendConfig();
        final AdditionalKeystoreWrapper additionalKeystore = getAdditionalKeystore();

        // The key entries password is the same init parameter value as the store password.
        return new HubClientProvider(additionalKeystore.getKeystore().getKeyStore(),
                config.getAdditionalKeystoreKeyEntriesPassword());
    }

    /**
     * Describes the bundle as a service for the hub, named from the product and the host address.
     */
    @Bean
    @DumpOnInstall
    HubBundleServiceInfo getHubBundleServiceInfo() {
        final WizardBackendConfig config = getWizardBackendConfig();
        // May return null, in which case the name carries no address.
        final String ipAddress = SystemUtil.getNonLoopbackLocalHostIPAddress();

        final String name = String.format("%s Bundle%s", config.getProductPresentationName(),
                ipAddress != null ? " (@" + ipAddress + ")" : "");

        final HubBundleServiceInfo hubBundleServiceInfo = new HubBundleServiceInfo();
        hubBundleServiceInfo.setBundleServiceName(name);
        hubBundleServiceInfo.setBundleServiceId(config.getBundleServiceId());
        hubBundleServiceInfo.setBundleServiceSecret(config.getBundleServiceSecret());

        return hubBundleServiceInfo;
    }

    /**
     * Shared auth service bean; the authenticator below and the auth interceptor both reach it.
     */
    @Bean
    public WizardAuthService getWizardAuthService() {
        return new WizardAuthService();
    }

    @Bean
    public Authenticator getAuthenticator() {
        // Uses the proxied call, so the authenticator wraps the container's single
        // WizardAuthService.
        return new SimpleAuthenticator(getWizardAuthService());
    }

    /**
     * Same lookup as the one-argument overload, but substitutes the given fallback when the
     * parameter is absent; an empty value is kept.
     */
    @NotNull
    private String getBundlePropertyDefault(final String property, @NotNull final String defaultValue) {
        final String value = getBundlePropertyDefault(property);
        if (value == null) {
            return defaultValue;
        }
        return value;
    }

    private String getBundlePropertyDefault(final String property) {
        // A property named p is read from the init parameter "jetbrains.bundle.p.default".
        final String paramName = "jetbrains.bundle." + property + ".default";

        return context.getInitParameter(paramName);
    }

    /**
     * Interceptors run in registration order: the cache interceptor first, then authentication.
     */
    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        super.addInterceptors(registry);
        final WebContentInterceptor interceptor = new WebContentInterceptor();

        // Zero cache seconds together with no-store keeps browsers and proxies from caching any
        // wizard response.
        interceptor.setCacheSeconds(0);

        interceptor.setCacheControl(CacheControl.noStore());

        registry.addInterceptor(interceptor);

        // Built with the authenticator bean, so authentication uses the shared WizardAuthService.
        final HandlerInterceptor authInterceptor = new AuthInterceptor(getAuthenticator());

        registry.addInterceptor(authInterceptor);
    }

    /**
     * Regular locales come first, then community ones, which is why the first-locale fallback in
     * getDefaultProductLocale prefers a regular locale.
     */
    private List<SupportedLocale> getSupportedLocales() {
        final List<SupportedLocale> result = new ArrayList<>();
        result.addAll(convertToSupportedLocale("jetbrains.bundle.wizard.locales", false));
        // Duplicates between the two lists are not removed; a locale in both appears twice with
        // different community flags.
        result.addAll(convertToSupportedLocale("jetbrains.bundle.wizard.locales.community", true));

        return result;
    }

    /**
     * Turns one comma-separated init parameter into SupportedLocale objects, all flagged with the
     * given community value.
     */
    @NotNull
    private Collection<SupportedLocale> convertToSupportedLocale(@NotNull String parameter, boolean isCommunity) {
        final Collection<String> locales = parseLocales(context.getInitParameter(parameter));
        final Collection<SupportedLocale> result = new ArrayList<>();
        for (String s : locales) {
            final SupportedLocale locale = new SupportedLocale();
            locale.setLocale(s);
            locale.setCommunity(isCommunity);
            result.add(locale);
        }
        return result;
    }

    /**
     * Splits a comma-separated list, trimming each item and dropping blanks; a null input gives an
     * empty list.
     */
    @NotNull
    private static Collection<String> parseLocales(String localeListAsString) {
        final Collection<String> resultList = new ArrayList<>();
        if (localeListAsString != null) {
            // Example: " en-US, ,de-DE " becomes [en-US, de-DE].
            final String[] locales = localeListAsString.trim().split(",");
            for (String locale : locales) {
                if (!locale.trim().isEmpty()) {
                    resultList.add(locale.trim());
                }
            }
        }
        return resultList;
    }
}
