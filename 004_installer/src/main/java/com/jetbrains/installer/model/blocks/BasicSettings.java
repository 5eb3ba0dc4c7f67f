/*
 * Holds the wizard's basic settings: directories, base URL, locale, statistics opt-in, base-URL
 * check state, secure content and server connector settings. Each stored field can carry two
 * names: @JsonProperty for the wizard JSON, and @BlockProperty for the bundle keys written by the
 * inherited reflective dump. Fields without @BlockProperty, such as the base-URL reachability and
 * check states and the old-cert flag, reach only the JSON. copyFrom transfers state from another
 * instance. The disabled-field set is read live from the injected validator and cannot be set.
 */
package com.jetbrains.installer.model.blocks;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jetbrains.installer.model.SecureContent;
import com.jetbrains.installer.model.TestEndpoint.BaseUrlBackendAccessState;
import com.jetbrains.installer.model.TestEndpoint.State;
import com.jetbrains.installer.validation.BasicSettingsValidator;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;

public class BasicSettings extends AbstractDumpableBlock {
    @Autowired
    private BasicSettingsValidator settingsValidator;

    /**
     * Keys in the dumped bundle properties.
     */
    public static final String BUNDLE_LOGS_DIR_PROPERTY = "bundle.logs-dir";
    public static final String BUNDLE_DATA_DIR_PROPERTY = "bundle.data-dir";
    public static final String BUNDLE_BACKUPS_DIR_PROPERTY = "bundle.backups-dir";
    public static final String BUNDLE_TEMP_DIR_PROPERTY = "bundle.temp-dir";
    public static final String BUNDLE_BASE_URL_PROPERTY = "bundle.base-url";
    public static final String BUNDLE_LOCALE_PROPERTY = "bundle.locale";
    public static final String BUNDLE_STATISTICS_UPLOAD_PROPERTY = "bundle.statistics-upload";

    /**
     * JSON names used by the wizard client.
     */
    public static final String LOGS_DIR_PROPERTY = "logsDir";
    public static final String DATA_DIR_PROPERTY = "dataDir";
    public static final String BACKUPS_DIR_PROPERTY = "backupsDir";
    public static final String TEMP_DIR_PROPERTY = "tempDir";
    public static final String BASE_URL_PROPERTY = "baseUrl";
    public static final String BASE_URL_IS_ACCESSIBLE_FROM_WIZARD_FLAG_PROPERTY = "baseUrlAccessibleFromWizard";
    public static final String LOCALE_PROPERTY = "productLocale";
    public static final String STATISTICS_UPLOAD_PROPERTY = "statisticsUpload";
    public static final String SECURE_CONTENT = "secureContent";
    public static final String SERVER_CONNECTOR_MODE_SETTINGS = "serverConnectorModeSettings";
    public static final String USE_OLD_SERVER_CERT_FLAG = "useOldServerCertFlag";
    public static final String DISABLED_FIELDS = "disabledFields";

    @BlockProperty(BUNDLE_LOGS_DIR_PROPERTY)
    @JsonProperty(LOGS_DIR_PROPERTY)
    private String logsDir;

    @BlockProperty(BUNDLE_DATA_DIR_PROPERTY)
    @JsonProperty(DATA_DIR_PROPERTY)
    private String dataDir;

    @BlockProperty(BUNDLE_BACKUPS_DIR_PROPERTY)
    @JsonProperty(BACKUPS_DIR_PROPERTY)
    private String backupsDir;

    @BlockProperty(BUNDLE_TEMP_DIR_PROPERTY)
    @JsonProperty(TEMP_DIR_PROPERTY)
    private String tempDir;

    @BlockProperty(BUNDLE_BASE_URL_PROPERTY)
    @JsonProperty(BASE_URL_PROPERTY)
    private String baseUrl;

    /**
     * Defaults to true until set or overwritten by copyFrom.
     */
    @JsonProperty(BASE_URL_IS_ACCESSIBLE_FROM_WIZARD_FLAG_PROPERTY)
    private boolean baseUrlAccessibleFromWizard = true;

    @JsonProperty("baseUrlBackendAccessState")
    private BaseUrlBackendAccessState baseUrlBackendAccessState;

    @JsonProperty("testEndpointState")
    private State testEndpointState;

    @BlockProperty(BUNDLE_LOCALE_PROPERTY)
    @JsonProperty(LOCALE_PROPERTY)
    private String productLocale;

    @BlockProperty(BUNDLE_STATISTICS_UPLOAD_PROPERTY)
    @JsonProperty(STATISTICS_UPLOAD_PROPERTY)
    private volatile boolean statisticsUpload = true;

    @JsonProperty(USE_OLD_SERVER_CERT_FLAG)
    private boolean useOldServerCertFlag;

    /**
     * The annotation has no name. If the value is an AbstractDumpableBlock, its own fields are
     * dumped; otherwise its toString is stored under the key "secureContent".
     */
    @JsonProperty(SECURE_CONTENT)
    @BlockProperty
    private SecureContent secureContent;

    /**
     * Same rule as secureContent; the fallback key is "serverConnectorModeSettings".
     */
    @JsonProperty(SERVER_CONNECTOR_MODE_SETTINGS)
    @BlockProperty
    private ServerConnectorModeSettings serverConnectorModeSettings;

    /**
     * Copies every stored setting except the injected validator. secureContent is shared by
     * reference. serverConnectorModeSettings is replaced by the source's createCopy result, or by
     * null when the source has none.
     */
    public void copyFrom(@NotNull BasicSettings settings) {
        dataDir = settings.dataDir;
        logsDir = settings.logsDir;
        backupsDir = settings.backupsDir;
        tempDir = settings.tempDir;
        baseUrl = settings.baseUrl;
        productLocale = settings.productLocale;
        statisticsUpload = settings.statisticsUpload;
        baseUrlAccessibleFromWizard = settings.baseUrlAccessibleFromWizard;
        baseUrlBackendAccessState = settings.baseUrlBackendAccessState;
        testEndpointState = settings.testEndpointState;
        secureContent = settings.getSecureContent();
        serverConnectorModeSettings = settings.getServerConnectorModeSettings() != null
                ? settings.getServerConnectorModeSettings().createCopy()
                : null;
        useOldServerCertFlag = settings.useOldServerCertFlag;
    }

    /**
     * Delegates to the validator on each call, so the JSON always reflects the validator's current
     * set.
     */
    @JsonProperty(DISABLED_FIELDS)
    public Set<String> getDisabledFields() {
        return settingsValidator.getDisabledFields();
    }

    @JsonIgnore
    public void setDisabledFields(Set<String> ignore) {
        throw new UnsupportedOperationException("Field [" + DISABLED_FIELDS + " ] is read only");
    }

    /**
     * Boxes the primitive field. Passing null to setStatisticsUpload throws NullPointerException
     * on unboxing.
     */
    public Boolean getStatisticsUpload() {
        return statisticsUpload;
    }

    public void setStatisticsUpload(Boolean statisticsUpload) {
        this.statisticsUpload = statisticsUpload;
    }

    public String getLogsDir() {
        return logsDir;
    }

    public void setLogsDir(String logsDir) {
        this.logsDir = logsDir;
    }

    public String getDataDir() {
        return dataDir;
    }

    public void setDataDir(String dataDir) {
        this.dataDir = dataDir;
    }

    public String getBackupsDir() {
        return backupsDir;
    }

    public void setBackupsDir(String backupsDir) {
        this.backupsDir = backupsDir;
    }

    public String getTempDir() {
        return tempDir;
    }

    public void setTempDir(String tempDir) {
        this.tempDir = tempDir;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getProductLocale() {
        return productLocale;
    }

    public void setProductLocale(String productLocale) {
        this.productLocale = productLocale;
    }

    /**
     * Same boxing as statisticsUpload. A null argument to the setter throws NullPointerException.
     */
    public Boolean getBaseUrlAccessibleFromWizard() { return baseUrlAccessibleFromWizard; }

    public void setBaseUrlAccessibleFromWizard(Boolean isBaseUrlAccessibleFromWizard) { this.baseUrlAccessibleFromWizard = isBaseUrlAccessibleFromWizard; }

    public BaseUrlBackendAccessState getBaseUrlBackendAccessState() { return baseUrlBackendAccessState; }
    public void setBaseUrlBackendAccessState(BaseUrlBackendAccessState baseUrlBackendAccessState) { this.baseUrlBackendAccessState = baseUrlBackendAccessState; }

    public State getTestEndpointState() {
        return testEndpointState;
    }
    public void setTestEndpointState(State testEndpointState) {
        this.testEndpointState = testEndpointState;
    }

    public SecureContent getSecureContent() {
        return secureContent;
    }

    public void setSecureContent(SecureContent secureContent) {
        this.secureContent = secureContent;
    }

    public boolean isUseOldServerCertFlag() {
        return useOldServerCertFlag;
    }
    public void setUseOldServerCertFlag(boolean useOldServerCertFlag) {
        this.useOldServerCertFlag = useOldServerCertFlag;
    }

    public ServerConnectorModeSettings getServerConnectorModeSettings() {
        return serverConnectorModeSettings;
    }

    public void setServerConnectorModeSettings(ServerConnectorModeSettings serverConnectorModeSettings) {
        this.serverConnectorModeSettings = serverConnectorModeSettings;
    }
}
