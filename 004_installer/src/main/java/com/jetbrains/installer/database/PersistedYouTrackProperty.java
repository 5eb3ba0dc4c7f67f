/*
 * Maps each YouTrack setting kept in the database to its bundle configuration property. Each
 * constant holds the Xodus property name, the entity type that carries it, the bundle property
 * name, and whether the value is kept as a blob. ExodusExplorer uses the first two to locate the
 * value. The two product-version constants are only read from the database, and asking them for a
 * bundle property name throws.
 */
package com.jetbrains.installer.database;

import com.jetbrains.service.util.BundleProperty;
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;

public enum PersistedYouTrackProperty {
    /**
     * Constructor arguments are the database property name, entity type, bundle property name and,
     * optionally, the blob flag, which defaults to false.
     */
    HUB_URL("url", ExodusExplorer.RING_SETTINGS_ENTITY_NAME, BundleProperty.HUB_URL.getPrefixedName()),
    DISABLE_INTERNAL_HUB("embeddedHubDisabled", ExodusExplorer.RING_BUNDLE_SETTINGS_ENTITY_NAME, BundleProperty.constructDisableServiceProperty("hub")),
    HUB_ADMIN_UUID("jetbrainsYoutrackRingRootId", ExodusExplorer.RING_BUNDLE_SETTINGS_ENTITY_NAME, "hub_config.admin.uuid"),

    //serviceId and serviceSecret
    SERVICE_ID_IN_HUB("serviceId", ExodusExplorer.RING_SETTINGS_ENTITY_NAME, "hub_config.youtrack.service.id"),
    SECRET_IN_HUB("secret", ExodusExplorer.RING_SETTINGS_ENTITY_NAME, "hub_config.youtrack.service.secret"),

    BUNDLE_LISTEN_PORT_PROPERTY_NAME("bundleListenPort", ExodusExplorer.RING_BUNDLE_SETTINGS_ENTITY_NAME, BundleProperty.LISTEN_PORT.getPrefixedName()),
    BUNDLE_LISTEN_ADDRESS_PROPERTY_NAME("bundleListenAddress", ExodusExplorer.RING_BUNDLE_SETTINGS_ENTITY_NAME, BundleProperty.LISTEN_ADDRESS.getPrefixedName()),

    BUNDLE_BASE_URL_PROPERTY_NAME("baseUrl", ExodusExplorer.CONFIG_ENTITY_NAME, BundleProperty.BASE_URL.getPrefixedName()),

    SERVICE_YOUTRACK_BACKUPS_DIR("youtrackBackupsLocation", ExodusExplorer.RING_BUNDLE_SETTINGS_ENTITY_NAME, BundleProperty.BACKUPS_DIR.getPrefixedName()),
    SERVICE_YOUTRACK_LOGS_DIR("youtrackLogsLocation", ExodusExplorer.RING_BUNDLE_SETTINGS_ENTITY_NAME, BundleProperty.LOGS_DIR.getPrefixedName()),
    SERVICE_YOUTRACK_TEMP_DIR("youtrackTempLocation", ExodusExplorer.RING_BUNDLE_SETTINGS_ENTITY_NAME, BundleProperty.TEMP_DIR.getPrefixedName()),

    BUNDLE_INSTALLATION_DIR("bundleInstallationDir", ExodusExplorer.RING_BUNDLE_SETTINGS_ENTITY_NAME, Constants.UPGRADE_OLD_INSTALLATION_DIR_PROPERTY),
    BUNDLE_INSTALLATION_TYPE("bundleInstallationType", ExodusExplorer.RING_BUNDLE_SETTINGS_ENTITY_NAME, "upgrade.old-installation-type"),

    /**
     * The license fields pass true, marking them as stored in a blob, to be read as blob strings
     * instead of plain properties.
     */
    LICENSE_USERNAME("username", ExodusExplorer.METADATA_ENTITY_NAME, PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName("youtrack", "license-user-name"), true),
    LICENSE_KEY("license", ExodusExplorer.METADATA_ENTITY_NAME, PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName("youtrack", "license-key"), true),

    /**
     * The stored bundle name is never returned because this override throws. touchedByBuild holds
     * the Integer build number read by getYouTrackFullVersion.
     */
    PRODUCT_BUILD("touchedByBuild", ExodusExplorer.METADATA_ENTITY_NAME, "no_bundle_property_corresponds_to_this_db_property") {
        @Override
        public String getBundlePropName() {
            throw new UnsupportedOperationException("no_bundle_property_corresponds_to_this_db_property");
        }
    },
    /**
     * touchedByVersion holds the major.minor string that is put in front of the build number when
     * present.
     */
    PRODUCT_MAJOR_MINOR_VERSION("touchedByVersion", ExodusExplorer.METADATA_ENTITY_NAME, "no_bundle_property_corresponds_to_this_db_property") {
        @Override
        public String getBundlePropName() {
            throw new UnsupportedOperationException("no_bundle_property_corresponds_to_this_db_property");
        }
    };

    /**
     * Holds the old installation directory key as a plain constant, usable in the constant list
     * above and by other code without going through an enum value.
     */
    public static class Constants {
        public static final String UPGRADE_OLD_INSTALLATION_DIR_PROPERTY = "upgrade.old-installation-dir";
    }

    private final String myDbPropName;
    /**
     * Returned by getDbEntityName; it is the entity type passed to getAll when the value is read.
     */
    private final String myDbGroupName;
    private final String myBundlePropName;
    private final boolean myStoredInBlobFlag;

    PersistedYouTrackProperty(String dbPropName, String dbGroupName, String bundlePropName) {
        this(dbPropName, dbGroupName, bundlePropName, false);
    }

    PersistedYouTrackProperty(String dbPropName, String dbGroupName, String bundlePropName, boolean isStoredInBlob) {
        myDbPropName = dbPropName;
        myDbGroupName = dbGroupName;
        myBundlePropName = bundlePropName;
        myStoredInBlobFlag = isStoredInBlob;
    }

    public String getDbPropName() {
        return myDbPropName;
    }

    public String getDbEntityName() {
        return myDbGroupName;
    }

    public String getBundlePropName() {
        return myBundlePropName;
    }

    public boolean isStoredInBlob() {
        return myStoredInBlobFlag;
    }
}
