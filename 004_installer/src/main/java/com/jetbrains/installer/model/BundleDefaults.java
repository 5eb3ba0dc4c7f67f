/*
 * Holds the installer's default settings for a bundle: directories, root account, listen port,
 * locale, base URL, hub and anonymous-access flags, and TLS keystore settings. Two lookup methods
 * turn a property name into the stored value, so callers can fall back to these defaults when a
 * value is absent. Listen address, secure mode and the default ports are not stored here; they are
 * read through the ServerConnectorModeSettings object, which must be set before those lookups or a
 * NullPointerException follows.
 */
package com.jetbrains.installer.model;

import com.jetbrains.installer.model.blocks.ServerConnectorModeSettings;
import com.jetbrains.service.util.BundleProperty;
import com.jetbrains.service.util.SecureMode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BundleDefaults {
	private String logsDir;
	private String dataDir;
	private String backupsDir;
	private String tempDir;
	private String rootUser;
	private String rootPassword;
	/**
	 * Kept as a string, not a number, and returned unchanged by the LISTEN_PORT lookup.
	 */
	private String bundleListenPort;
	private String locale;

	private String baseUrl;
	/**
	 * Read by getBooleanPropertyByName under the name built by
	 * constructDisableServiceProperty("hub", false), not through a BundleProperty constant.
	 */
	private boolean disableInternalHub;
	private boolean allowAnonymousAccess;
	private String tlsServerCertKeyStorePassword;
	private String tlsServerCertKeyStoreKeyAlias;
	private String tlsServerCertKeyStoreKeyPassword;
	/**
	 * Stored as a string rather than a boolean, so the string lookup returns it as set, unlike
	 * useOldServerCertFlag, which is converted.
	 */
	private String tlsRedirectionFromHttpFlag;
	private String tlsRedirectionFromHttpListenPort;
	private boolean useOldServerCertFlag;

	/**
	 * Neither lookup method reaches this field; it has no initializer and stays null until
	 * setSecureContent is called.
	 */
	@NotNull
	private SecureContent secureContent;
	/**
	 * Supplies listen address, secure mode and both default ports; every lookup for those names
	 * dereferences it.
	 */
	@NotNull
	private ServerConnectorModeSettings serverConnectorModeSettings;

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

	public String getRootUser() {
		return rootUser;
	}

	public void setRootUser(String rootUser) {
		this.rootUser = rootUser;
	}

	public String getRootPassword() { return rootPassword; }

	public void setRootPassword(String rootPassword) { this.rootPassword = rootPassword; }

	public String getBundleListenPort() {
		return bundleListenPort;
	}

	public void setBundleListenPort(String listenPort) {
		this.bundleListenPort = listenPort;
	}

	/**
	 * No field backs this value; it is read from serverConnectorModeSettings on each call.
	 */
	public String getListenAddress() {
		return serverConnectorModeSettings.getListenAddress();
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public boolean isDisableInternalHub() {
		return disableInternalHub;
	}

	public void setDisableInternalHub(boolean disableInternalHub) {
		this.disableInternalHub = disableInternalHub;
	}

	public boolean getAllowAnonymousAccess() {
		return allowAnonymousAccess;
	}

	public void setAllowAnonymousAccess(boolean allowAnonymousAccess) {
		this.allowAnonymousAccess = allowAnonymousAccess;
	}

	/**
	 * A non-null value, even an empty string, is returned as given without checking the name. Only
	 * a null triggers the name lookup, e.g. (null, DATA_DIR name) returns dataDir. With null and
	 * an unknown name, UnsupportedOperationException propagates.
	 */
	public String getFromDefaultsIfNull(@Nullable final String propertyValue, @NotNull final String propertyName) {
		return propertyValue == null ? getStringPropertyByName(propertyName) : propertyValue;
	}

	/**
	 * Checks the name against each supported key in turn with case-sensitive equals, and the first
	 * match wins. A known name whose field was never set returns null, while an unknown name
	 * throws, so callers can tell the two apart.
	 */
	public String getStringPropertyByName(@NotNull final String name) {
		if (BundleProperty.DATA_DIR.getName().equals(name)) {
			return getDataDir();
		}
		if (BundleProperty.BACKUPS_DIR.getName().equals(name)) {
			return getBackupsDir();
		}
		if (BundleProperty.LOGS_DIR.getName().equals(name)) {
			return getLogsDir();
		}
		if (BundleProperty.TEMP_DIR.getName().equals(name)) {
			return getTempDir();
		}
		if (BundleProperty.BASE_URL.getName().equals(name)) {
			return getBaseUrl();
		}
		if (BundleProperty.LISTEN_PORT.getName().equals(name)) {
			return getBundleListenPort();
		}
		if (BundleProperty.LISTEN_ADDRESS.getName().equals(name)) {
			return getListenAddress();
		}
		if (BundleProperty.ROOT_USER.getName().equals(name)) {
			return getRootUser();
		}

		if (BundleProperty.LOCALE.getName().equals(name)) {
			return getLocale();
		}

		if (BundleProperty.ROOT_PASSWORD.getName().equals(name)) {
			return getRootPassword();
		}
		// Converts the enum from the connector settings to its name string, so string-only callers
		// can read it.
		if (BundleProperty.SECURE_MODE.getName().equals(name)) {
			return getSecureMode().getName();
		}
		if (BundleProperty.TLS_SERVER_CERT_KEYSTORE_PASSWORD.getName().equals(name)) {
			return getTlsServerCertKeyStorePassword();
		}
		if (BundleProperty.TLS_SERVER_CERT_KEYSTORE_KEY_ALIAS.getName().equals(name)) {
			return getTlsServerCertKeyStoreKeyAlias();
		}
		if (BundleProperty.TLS_SERVER_CERT_KEYSTORE_KEY_PASSWORD.getName().equals(name)) {
			return getTlsServerCertKeyStoreKeyPassword();
		}
		if (BundleProperty.TLS_REDIRECT_FROM_HTTP_FLAG.getName().equals(name)) {
			return getTlsRedirectionFromHttpFlag();
		}
		if (BundleProperty.TLS_REDIRECT_FROM_HTTP_LISTEN_PORT.getName().equals(name)) {
			return getTlsRedirectionFromHttpListenPort();
		}
		// These three keys are plain literals rather than BundleProperty names, so they must be
		// spelled exactly as written here.
		if ("defaultNonSecureListenPort".equals(name)) {
			return getServerConnectorModeSettings().getDefaultNonSecureListenPort();
		}
		if ("defaultSecureListenPort".equals(name)) {
			return getServerConnectorModeSettings().getDefaultSecureListenPort();
		}
		// The boolean field becomes "true" or "false" through String.valueOf.
		if ("useOldServerCertFlag".equals(name)) {
			return String.valueOf(isUseOldServerCertFlag());
		}

		throw new UnsupportedOperationException("Property '" + name + "' not supported!");
	}

	/**
	 * Only two names are recognised. A match returns an autoboxed value that is never null, and
	 * any other name throws UnsupportedOperationException.
	 */
	public Boolean getBooleanPropertyByName(@NotNull final String name) {
		// The hub key is rebuilt on every call by constructDisableServiceProperty and compared
		// with the requested name.
		if (BundleProperty.constructDisableServiceProperty("hub", false).equals(name)) {
			return isDisableInternalHub();
		}
		if (BundleProperty.ALLOW_ANONYMOUS_ACCESS.getName().equals(name)) {
			return getAllowAnonymousAccess();
		}

		throw new UnsupportedOperationException("Property '" + name + "' not supported!");
	}

	/**
	 * No field backs this value; the mode comes from serverConnectorModeSettings.
	 */
	@NotNull
	public SecureMode getSecureMode() {
		return getServerConnectorModeSettings().getSecureMode();
	}

	public boolean isUseOldServerCertFlag() {
		return useOldServerCertFlag;
	}

	public void setUseOldServerCertFlag(boolean useOldServerCertFlag) {
		this.useOldServerCertFlag = useOldServerCertFlag;
	}

	@NotNull
	public SecureContent getSecureContent() {
		return secureContent;
	}

	public void setSecureContent(@NotNull SecureContent secureContent) {
		this.secureContent = secureContent;
	}

	@NotNull
	public ServerConnectorModeSettings getServerConnectorModeSettings() {
		return serverConnectorModeSettings;
	}

	public void setServerConnectorModeSettings(@NotNull ServerConnectorModeSettings serverConnectorModeSettings) {
		this.serverConnectorModeSettings = serverConnectorModeSettings;
	}

	public String getTlsServerCertKeyStorePassword() {
		return tlsServerCertKeyStorePassword;
	}

	public void setTlsServerCertKeyStorePassword(String tlsServerCertKeyStorePassword) {
		this.tlsServerCertKeyStorePassword = tlsServerCertKeyStorePassword;
	}

	public String getTlsServerCertKeyStoreKeyAlias() {
		return tlsServerCertKeyStoreKeyAlias;
	}

	public void setTlsServerCertKeyStoreKeyAlias(String tlsServerCertKeyStoreKeyAlias) {
		this.tlsServerCertKeyStoreKeyAlias = tlsServerCertKeyStoreKeyAlias;
	}

	public String getTlsServerCertKeyStoreKeyPassword() {
		return tlsServerCertKeyStoreKeyPassword;
	}

	public void setTlsServerCertKeyStoreKeyPassword(String tlsServerCertKeyStoreKeyPassword) {
		this.tlsServerCertKeyStoreKeyPassword = tlsServerCertKeyStoreKeyPassword;
	}

	public String getTlsRedirectionFromHttpFlag() {
		return tlsRedirectionFromHttpFlag;
	}

	public void setTlsRedirectionFromHttpFlag(String tlsRedirectionFromHttpFlag) {
		this.tlsRedirectionFromHttpFlag = tlsRedirectionFromHttpFlag;
	}

	public String getTlsRedirectionFromHttpListenPort() {
		return tlsRedirectionFromHttpListenPort;
	}

	public void setTlsRedirectionFromHttpListenPort(String tlsRedirectionFromHttpListenPort) {
		this.tlsRedirectionFromHttpListenPort = tlsRedirectionFromHttpListenPort;
	}
}
