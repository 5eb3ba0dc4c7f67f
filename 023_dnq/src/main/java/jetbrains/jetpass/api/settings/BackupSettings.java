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
     * The kinds of archive a backup can be written as.
     */
    enum ArchiveType {
        TAR_GZ, ZIP;

        /**
         * The type of the given name, ignoring case; TAR_GZ when the name is null or unknown.
         */
        public static ArchiveType getType(String name) {
            // A null or unknown name, such as "rar", falls back to TAR_GZ instead of throwing like
            // valueOf. "zip" in any case gives ZIP.
            if (name != null) {
                for (ArchiveType type : values()) {
                    if (type.name().equalsIgnoreCase(name)) {
                        return type;
                    }
                }
            }
            return TAR_GZ;
        }
    }

    /**
     * Whether a backup runs now and which backups exist.
     */
    interface Status {
        /**
         * Boxed Boolean, so it may be null.
         */
        Boolean isInProgress();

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
