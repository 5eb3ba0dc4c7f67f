/*
 * Holds the editable settings of an upgrade and exposes them for JSON binding. These are the
 * directories, base URL, external hub URL, endpoint test states, connector mode and secure
 * content. Facts about the old installation come from an injected context, the upgrade source and
 * the validator, and appear as read-only JSON fields. Each read-only field pairs a JSON getter
 * with a JSON-ignored setter that throws, so it appears in output but cannot be set by a direct
 * call. copyFrom moves the editable state over from another instance. dump writes the old
 * installation's extracted properties first, then this block's own output, then the context's.
 */
package com.jetbrains.installer.model.blocks;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jetbrains.bundle.hub_client.util.validation.CertificateInfo;
import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.installer.model.SecureContent;
import com.jetbrains.installer.model.TestEndpoint;
import com.jetbrains.installer.validation.UpgradeSettingsValidator;
import com.jetbrains.service.util.ConfiguratorUtils;
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;

import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Resource;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Several getters dereference upgradeSource, upgradeSettingsContext and upgradeSettingsValidator
 * without a null check. All three must be injected or set before this object is serialized or dump
 * is called.
 */
public class UpgradeSettings extends AbstractDumpableBlock {
  /**
   * Filled by the container with the bean named upgradeSource, or replaced through
   * setUpgradeSource. The source type, location and minimal compatible version in JSON are read
   * from it on every call.
   */
  @Resource(name = "upgradeSource")
  private UpgradeSource upgradeSource;
  /**
   * Left out of JSON. It supplies the old product version, the restore and external hub flags, the
   * old certificate data and the properties that dump copies.
   */
  @JsonIgnore private UpgradeSettingsContextProvider upgradeSettingsContext;

  /**
   * Source of disabledFields; that set is fetched from the validator at each read and is never
   * stored on this object.
   */
  @Autowired private UpgradeSettingsValidator upgradeSettingsValidator;

  /**
   * Key names passed to BlockProperty on the fields below. The public camelCase constants that
   * follow are JSON field names; several of those name read-only values that have no backing
   * field.
   */
  private static final String BUNDLE_LOGS_DIR_PROPERTY = "bundle.logs-dir";
  private static final String BUNDLE_DATA_DIR_PROPERTY = "bundle.data-dir";
  private static final String BUNDLE_BACKUPS_DIR_PROPERTY = "bundle.backups-dir";
  private static final String BUNDLE_TEMP_DIR_PROPERTY = "bundle.temp-dir";
  private static final String BUNDLE_BASE_URL_PROPERTY = "bundle.base-url";
  private static final String BUNDLE_EXTERNAL_HUB_URL_PROPERTY = "bundle.hub-url";

  public static final String LOGS_DIR_PROPERTY = "logsDir";
  public static final String DATA_DIR_PROPERTY = "dataDir";
  public static final String BACKUPS_DIR_PROPERTY = "backupsDir";
  public static final String TEMP_DIR_PROPERTY = "tempDir";
  public static final String BASE_URL_PROPERTY = "baseUrl";
  public static final String BASE_URL_IS_ACCESSIBLE_FROM_WIZARD_PROPERTY =
      "baseUrlAccessibleFromWizard";
  public static final String OLD_PRODUCT_VERSION_PROPERTY = "oldProductVersion";
  public static final String IS_EXTERNAL_HUB_USED_PROPERTY = "externalHubUsed";
  public static final String EXTERNAL_HUB_URL_PROPERTY = "externalHubUrl";
  public static final String IS_RESTORE_PROPERTY = "isRestore";
  public static final String USE_OLD_SERVER_CERT_FLAG = "useOldServerCertFlag";
  private static final String OLD_CERT_ERRORS = "oldCertErrors";
  private static final String OLD_CERT_INFO = "oldCertInfo";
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
   * Starts as true, so a new instance counts the base URL as reachable from the wizard until it is
   * set otherwise.
   */
  @JsonProperty(BASE_URL_IS_ACCESSIBLE_FROM_WIZARD_PROPERTY)
  private boolean baseUrlAccessibleFromWizard = true;

  @JsonProperty("baseUrlBackendAccessState")
  private TestEndpoint.BaseUrlBackendAccessState baseUrlBackendAccessState;

  @JsonProperty("testEndpointState")
  private TestEndpoint.State testEndpointState;

  @JsonProperty("serverConnectorModeSettings")
  @BlockProperty
  private ServerConnectorModeSettings serverConnectorModeSettings;

  @JsonGetter(DISABLED_FIELDS)
  public Set<String> getDisabledFields() {
    return upgradeSettingsValidator.getDisabledFields();
  }

  /**
   * The ignored setter together with the JSON getter makes disabledFields output-only, and a Java
   * call to this setter always throws. The same pairing is used for every read-only field below.
   */
  @JsonIgnore
  public void setDisabledFields(Set<String> ignore) {
    throw new UnsupportedOperationException("Field [" + DISABLED_FIELDS + " ] is read only");
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @BlockProperty(BUNDLE_EXTERNAL_HUB_URL_PROPERTY)
  @JsonProperty(EXTERNAL_HUB_URL_PROPERTY)
  private String externalHubUrl;

  @JsonProperty(USE_OLD_SERVER_CERT_FLAG)
  private boolean useOldServerCertFlag;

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

  public String getExternalHubUrl() {
    return externalHubUrl;
  }

  public void setExternalHubUrl(String externalHubUrl) {
    this.externalHubUrl = externalHubUrl;
  }

  /**
   * Delegates to upgradeSource each time and is dropped from JSON output when null.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonGetter(UpgradeSource.SOURCE_LOCATION_PROPERTY)
  public String getSourceLocation() {
    return upgradeSource.getSourceLocation();
  }

  @JsonIgnore
  public void setSourceLocation(String ignore) {
    throw new UnsupportedOperationException("Field [" + UpgradeSource.SOURCE_LOCATION_PROPERTY + " ] is read only");
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty(UpgradeSource.TYPE_PROPERTY)
  public UpgradeSource.Type getType() {
    return upgradeSource.getType();
  }

  @JsonIgnore
  public void setType(UpgradeSource.Type type) {
    throw new UnsupportedOperationException("Field [" + UpgradeSource.TYPE_PROPERTY + " ] is read only");
  }

  /**
   * Read from the context, so the context must be set first. dump also asserts that this value is
   * present.
   */
  @JsonGetter(OLD_PRODUCT_VERSION_PROPERTY)
  public String getOldProductVersion() {
    return upgradeSettingsContext.getOldProductVersion();
  }

  @JsonIgnore
  public void setOldProductVersion(String ignore) {
    throw new UnsupportedOperationException("Field [" + OLD_PRODUCT_VERSION_PROPERTY + " ] is read only");
  }

  @JsonGetter(IS_RESTORE_PROPERTY)
  public boolean getIsRestore() {
    return upgradeSettingsContext.getIsRestore();
  }

  @JsonIgnore
  public void setIsRestore(boolean isRestore) {
    throw new UnsupportedOperationException("Field ["  + IS_RESTORE_PROPERTY + " ] is read only");
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonGetter(UpgradeSource.MINIMAL_COMPATIBLE_VERSION_PROPERTY)
  public String getMinimalCompatibleVersion() {
    return upgradeSource.getMinimalCompatibleVersion();
  }

  @JsonIgnore
  public void setMinimalCompatibleVersion(String ignore) {
    throw new UnsupportedOperationException("Field [" + UpgradeSource.MINIMAL_COMPATIBLE_VERSION_PROPERTY + " ] is read only");
  }

  @JsonGetter(IS_EXTERNAL_HUB_USED_PROPERTY)
  public boolean isExternalHubUsed() {
    return upgradeSettingsContext.isExternalHubUsed();
  }

  @JsonIgnore
  public void setExternalHubUsed(boolean ignore) {
    throw new UnsupportedOperationException("Field [" + IS_EXTERNAL_HUB_USED_PROPERTY + " ] is read only");
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonGetter(OLD_CERT_ERRORS)
  public ValidationResult getOldCertErrors() {
    // The validation result the context stored together with the extracted secure content. It is
    // null, and so omitted from JSON, when nothing was stored.
    return upgradeSettingsContext.getExtractedSecureContentValidationResult();
  }

  @JsonIgnore
  public void setOldCertErrors(ValidationResult ignore) {
    throw new UnsupportedOperationException("Field [" + OLD_CERT_ERRORS + " ] is read only");
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonGetter(OLD_CERT_INFO)
  public CertificateInfo getOldCertInfo() {
    // With no extracted secure content in the context this yields null, which NON_NULL removes
    // from the output. Otherwise it reports that content's certificate info.
    return upgradeSettingsContext.getExtractedSecureContent() != null
        ? upgradeSettingsContext.getExtractedSecureContent().getCertificateInfo()
        : null;
  }

  @JsonIgnore
  public void setOldCertInfo(CertificateInfo ignore) {
    throw new UnsupportedOperationException("Field [" + OLD_CERT_INFO + " ] is read only");
  }

  /**
   * Copies the editable state field by field, reading the other instance's fields directly;
   * upgradeSource and the validator are left unchanged. The connector mode settings go through
   * createCopy, with null staying null. secureContent is assigned as the same object the other
   * instance holds.
   */
  public void copyFrom(@NotNull UpgradeSettings newUpgradeSettings) {
    dataDir = newUpgradeSettings.dataDir;
    logsDir = newUpgradeSettings.logsDir;
    backupsDir = newUpgradeSettings.backupsDir;
    tempDir = newUpgradeSettings.tempDir;
    baseUrl = newUpgradeSettings.baseUrl;
    externalHubUrl = newUpgradeSettings.externalHubUrl;
    baseUrlAccessibleFromWizard = newUpgradeSettings.baseUrlAccessibleFromWizard;
    baseUrlBackendAccessState = newUpgradeSettings.baseUrlBackendAccessState;
    testEndpointState = newUpgradeSettings.testEndpointState;
    secureContent = newUpgradeSettings.getSecureContent();
    serverConnectorModeSettings = newUpgradeSettings.getServerConnectorModeSettings() != null
        ? newUpgradeSettings.getServerConnectorModeSettings().createCopy()
        : null;
    useOldServerCertFlag = newUpgradeSettings.useOldServerCertFlag;
    // When the other instance has no context, the current one is kept instead of being cleared.
    if (newUpgradeSettings.upgradeSettingsContext != null) {
      upgradeSettingsContext = newUpgradeSettings.upgradeSettingsContext;
    }
  }

  /**
   * Serialized under the name secureContent and marked as a block property; copyFrom takes it by
   * reference.
   */
  @JsonProperty("secureContent")
  @BlockProperty
  private SecureContent secureContent;

  /**
   * Needs a context that reports an old product version. The assert only runs with assertions
   * enabled, and the context is dereferenced without a check either way.
   */
  @Override
  public void dump(@NotNull Properties preparedProperties, @NotNull DumpContext dumpContext) {
    assert (getOldProductVersion() != null);
    Properties extractedProperties = upgradeSettingsContext.getExtractedProperties();
    // Keys to skip while copying. As a HashSet it holds a key returned by both lookups only once.
    Collection<String> propertiesToExclude = new HashSet<>();

    // license keys and user names of the old installation are not carried over
    propertiesToExclude.addAll(PropertiesBasedConfigurationHelper.getHelper()
        .getAllServicesProperties(extractedProperties, "license-key"));
    propertiesToExclude.addAll(PropertiesBasedConfigurationHelper.getHelper()
        .getAllServicesProperties(extractedProperties, "license-user-name"));
    // Runs before both dumps below, so any key they write again replaces the copied old value,
    // because Properties keeps one value per key.
    ConfiguratorUtils.copyProperties(extractedProperties, preparedProperties, propertiesToExclude);
    super.dump(preparedProperties, dumpContext);
    // The context writes its own state last.
    upgradeSettingsContext.dump(preparedProperties, dumpContext);
  }

  public Boolean getBaseUrlAccessibleFromWizard() {
    return baseUrlAccessibleFromWizard;
  }

  /**
   * The Boolean is unboxed into a primitive field, so passing null throws NullPointerException.
   */
  public void setBaseUrlAccessibleFromWizard(Boolean baseUrlAccessibleFromWizard) {
    this.baseUrlAccessibleFromWizard = baseUrlAccessibleFromWizard;
  }

  public TestEndpoint.BaseUrlBackendAccessState getBaseUrlBackendAccessState() {
    return baseUrlBackendAccessState;
  }

  public void setBaseUrlBackendAccessState(TestEndpoint.BaseUrlBackendAccessState baseUrlBackendAccessState) {
    this.baseUrlBackendAccessState = baseUrlBackendAccessState;
  }

  public TestEndpoint.State getTestEndpointState() {
    return testEndpointState;
  }

  public void setTestEndpointState(TestEndpoint.State state) {
    this.testEndpointState = state;
  }

  /**
   * Must be called before any getter that reads from the context. A null argument makes those
   * getters throw.
   */
  @JsonIgnore
  public void setContext(UpgradeSettingsContextProvider upgradeSettingsContext) {
    this.upgradeSettingsContext = upgradeSettingsContext;
  }

  @JsonIgnore
  public void setUpgradeSource(@NotNull UpgradeSource upgradeSource) {
    this.upgradeSource = upgradeSource;
  }

  @JsonIgnore
  public UpgradeSource getUpgradeSource() {
    return upgradeSource;
  }

  @JsonIgnore
  public void setUpgradeSettingsValidator(@NotNull UpgradeSettingsValidator upgradeSettingsValidator) {
    this.upgradeSettingsValidator = upgradeSettingsValidator;
  }

  @JsonIgnore
  public UpgradeSettingsValidator getUpgradeSettingsValidator() {
    return upgradeSettingsValidator;
  }

  @JsonIgnore
  public UpgradeSettingsContextProvider getContext() {
    return upgradeSettingsContext;
  }

  public boolean isUseOldServerCertFlag() {
    return useOldServerCertFlag;
  }

  public void setUseOldServerCertFlag(boolean useOldServerCertFlag) {
    this.useOldServerCertFlag = useOldServerCertFlag;
  }

  public SecureContent getSecureContent() {
    return secureContent;
  }

  public void setSecureContent(SecureContent secureContent) {
    this.secureContent = secureContent;
  }


  public ServerConnectorModeSettings getServerConnectorModeSettings() {
    return serverConnectorModeSettings;
  }

  public void setServerConnectorModeSettings(ServerConnectorModeSettings connectorModeSettings) {
    this.serverConnectorModeSettings = connectorModeSettings;
  }
}
