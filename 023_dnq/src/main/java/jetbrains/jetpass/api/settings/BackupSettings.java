package jetbrains.jetpass.api.settings;

import java.util.Calendar;

/**
 * Where, when and how the database is backed up.
 */
public interface BackupSettings extends Settings {
    String getNamePrefix();

    String getBackupFolder();

    String getArchiveType();

    Status getStatus();

    boolean isDatabaseReadonly();

    String getCronExpression();

    int getCountToKeep();

    /**
     * Whether a backup runs now and which backups exist.
     */
    interface Status {
        boolean isInProgress();

        Iterable<? extends Data> getSavedData();
    }

    /**
     * One backup file.
     */
    interface Data {
        String getName();

        Calendar getTimestamp();
    }
}
