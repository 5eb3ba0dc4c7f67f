/*
 * Reads YouTrack settings from a Xodus database directory without keeping it open. Each read goes
 * through execute, which opens a fresh environment and the teamsysstore entity store, runs one
 * read-only transaction, then closes the environment. Callers therefore need no open or close
 * calls. Lookups take the first entity of the type named by a PersistedYouTrackProperty and return
 * its plain or blob value; callers cast it to the expected type. Version and installation type are
 * derived from these values.
 */
package com.jetbrains.installer.database;

import com.jetbrains.bundle.util.BundleUtil;

import java.nio.file.Path;

import jetbrains.exodus.ExodusException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.entitystore.PersistentEntityStoreConfig;
import jetbrains.exodus.entitystore.PersistentEntityStores;
import jetbrains.exodus.entitystore.StoreTransaction;
import jetbrains.exodus.entitystore.StoreTransactionalComputable;
import jetbrains.exodus.env.Environment;
import jetbrains.exodus.env.EnvironmentConfig;
import jetbrains.exodus.env.Environments;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExodusExplorer {
    public static final String EXODUS_FILE_EXT = ".xd";
    private static final String YT_STORE_NAME = "teamsysstore";

    private final Logger LOG = LoggerFactory.getLogger(getClass());

    /**
     * These entity type names are package-visible so PersistedYouTrackProperty can tie each of its
     * constants to one of them.
     */
    @SuppressWarnings("WeakerAccess") static final String CONFIG_ENTITY_NAME = "NotificationsConfig";
    @SuppressWarnings("WeakerAccess") static final String METADATA_ENTITY_NAME = "ApplicationMetaData";
    @SuppressWarnings("WeakerAccess") static final String RING_SETTINGS_ENTITY_NAME = "RingSettings";
    @SuppressWarnings("WeakerAccess") static final String RING_BUNDLE_SETTINGS_ENTITY_NAME = "RingBundleSettings";

    public boolean isExodusDatabase(@NotNull Path databaseDir) {
        return BundleUtil.isExodusDatabase(databaseDir);
    }

    /**
     * Only an ExodusException counts as failure: it is logged and false is returned. The
     * environment is closed in every case, so a successful probe leaves nothing open.
     */
    public boolean canBeOpened(@NotNull Path databaseDir) {
        Environment environment = null;
        try {
            environment = Environments.newInstance(databaseDir.toFile(), createEnvironmentConfig());
        } catch (ExodusException ex) {
            LOG.error("Can not open exodus database.", ex);
            return false;
        } finally {
            if (environment != null) {
                environment.close();
            }
        }
        return true;
    }

    @Nullable
    public String getYouTrackFullVersion(Path databasePath) {
        // Without a build number no version can be formed, so null is returned before the second
        // read, which opens the database again.
        Integer build = (Integer) readSimpleProperty(databasePath, PersistedYouTrackProperty.PRODUCT_BUILD);
        if (build == null) {
            return null;
        }
        String majorMinorVersion = (String) readSimpleProperty(databasePath, PersistedYouTrackProperty.PRODUCT_MAJOR_MINOR_VERSION);
        if (majorMinorVersion != null) {
            // For example, touchedByVersion 7.0 and build 123 give 7.0.123.
            return majorMinorVersion + "." + build;
        }
        String prefix;
        // Without a stored major.minor version, the prefix comes from build ranges. Build 8500 is
        // below 9000 but not below 8000, so the result is 5.1.8500. A build of 19000 or more
        // matches no range and gives null after logging.
        if (build < 8000) {
            prefix = "5.0.";
        } else if (build < 9000) {
            prefix = "5.1.";
        } else if (build < 10000) {
            prefix = "5.2.";
        } else if (build < 13000) {
            prefix = "6.0.";
        } else if (build < 19000) {
            prefix = "6.5.";
        } else {
            LOG.error(String.format("Major product version can not be resolved. Build number %s loaded from database property [%s->%s] is greater than 19000 and at the same time property [%s->%s] is not found",
                    build, PersistedYouTrackProperty.PRODUCT_BUILD.getDbEntityName(), PersistedYouTrackProperty.PRODUCT_BUILD.getDbPropName(),
                    PersistedYouTrackProperty.PRODUCT_MAJOR_MINOR_VERSION.getDbEntityName(), PersistedYouTrackProperty.PRODUCT_MAJOR_MINOR_VERSION.getDbPropName()));
            return null;
        }
        return prefix + build.toString();
    }

    public YouTrackInstallationType getYouTrackInstallationType(Path databasePath) {
        String instType = (String) readSimpleProperty(databasePath, PersistedYouTrackProperty.BUNDLE_INSTALLATION_TYPE);
        if (instType == null) {
            return null;
        }
        try {
            // valueOf needs the exact constant name, case included, so an unknown string is
            // swallowed and treated like a missing one, giving null.
            return YouTrackInstallationType.valueOf(instType);
        } catch (IllegalArgumentException ignored) {
        }
        return null;
    }

    public Boolean readBooleanSimpleProperty(Path databasePath, PersistedYouTrackProperty property) {
        // The cast expects a Boolean; any other stored type raises ClassCastException here, and a
        // missing property gives null.
        return (Boolean) readSimpleProperty(databasePath, property);
    }

    public String readStringSimpleProperty(Path databasePath, PersistedYouTrackProperty property) {
        return (String) readSimpleProperty(databasePath, property);
    }

    private <T> T readSimplePropertyNotNull(Path databasePath, PersistedYouTrackProperty property) {
        T value = readSimpleProperty(databasePath, property);
        if (value == null) {
            throw new ExodusException(property.getDbPropName() + " of " + property.getDbEntityName() + " does not exist in " + databasePath);
        }
        return value;
    }

    private <T> T readSimpleProperty(Path databasePath, PersistedYouTrackProperty property) {
        return execute(new StoreTransactionalComputable<T>() {
            @Override
            public T compute(@NotNull StoreTransaction storeTransaction) {
                // Only the first entity of the type is consulted and any others are ignored. A
                // type with no entities, or an absent property, yields null.
                EntityIterable iterable = storeTransaction.getAll(property.getDbEntityName());
                if (iterable.size() > 0) {
                    Entity first = iterable.getFirst();
                    if (first != null) {
                        return (T) first.getProperty(property.getDbPropName());
                    }
                }
                return null;
            }
        }, databasePath);
    }

    public String readStringBlobProperty(Path databasePath, PersistedYouTrackProperty property) {
        return (String) readBlobProperty(databasePath, property);
    }

    private <T> T readBlobProperty(Path databasePath, PersistedYouTrackProperty property) {
        return execute(new StoreTransactionalComputable<T>() {
            @Override
            public T compute(@NotNull StoreTransaction storeTransaction) {
                EntityIterable iterable = storeTransaction.getAll(property.getDbEntityName());
                if (iterable.size() > 0) {
                    Entity first = iterable.getFirst();
                    if (first != null) {
                        // getBlobString reads the property as a blob holding text, which matches
                        // the constants marked as blob-stored, such as LICENSE_KEY.
                        return (T) first.getBlobString(property.getDbPropName());
                    }
                }
                return null;
            }
        }, databasePath);
    }

    private static EnvironmentConfig createEnvironmentConfig() {
        // Management is off, so no JMX beans are registered. A private, non-NIO log cache keeps
        // these short-lived environments from sharing cache state with others in the process.
        return new EnvironmentConfig()
                .setManagementEnabled(false)
                .setLogCacheShared(false)
                .setLogCacheUseNio(false);
    }

    private <T> T execute(StoreTransactionalComputable<T> computable, Path databasePath) {
        Environment environment = null;
        PersistentEntityStore store = null;
        try {
            environment = Environments.newInstance(databasePath.toFile(), createEnvironmentConfig());
            PersistentEntityStoreConfig conf = new PersistentEntityStoreConfig();
            // Refactorings are skipped, so opening the store only to read does not run the store's
            // refactorings on the database.
            conf.setRefactoringSkipAll(true);
            conf.setManagementEnabled(false);
            store = PersistentEntityStores.newInstance(conf, environment, YT_STORE_NAME);
            return store.computeInReadonlyTransaction(computable);
        } finally {
            if (store != null) {
                try {
                    // Pending asynchronous store jobs are waited for before the environment closes
                    // underneath them. Any failure there is only logged, so the close still
                    // happens.
                    store.getAsyncProcessor().waitForJobs(10);
                } catch (Exception e) {
                    LOG.warn("Exception while waiting for jobs", e);
                }
            }
            if (environment != null) {
                environment.close();
            }
        }
    }
}
