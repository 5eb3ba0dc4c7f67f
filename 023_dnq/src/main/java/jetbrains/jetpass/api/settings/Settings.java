package jetbrains.jetpass.api.settings;

import jetbrains.jetpass.api.IdItem;

/**
 * A group of server settings, stored as one item; each group also reaches the hub's other groups.
 */
public interface Settings extends IdItem {
    /**
     * Every group reaches every other group, so any one group gives the whole set of settings.
     */
    LicenseSettings getLicenseSettings();

    BackupSettings getBackupSettings();

    PublicSettings getPublicSettings();

    SMTPSettings getSmtpSettings();

    JabberSettings getJabberSettings();

    ImportSettings getImportSettings();

    ThrottlingSettings getThrottlingSettings();
}
