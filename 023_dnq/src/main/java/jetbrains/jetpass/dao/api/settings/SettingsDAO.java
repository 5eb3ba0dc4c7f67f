/*
 * Reads and changes the server settings, and also returns them as PublicSettings.
 */
package jetbrains.jetpass.dao.api.settings;

import jetbrains.jetpass.api.settings.PublicSettings;
import jetbrains.jetpass.api.settings.Settings;
import jetbrains.jetpass.dao.api.MutableDAO;

/**
 * The DAO of server settings.
 */
public interface SettingsDAO extends MutableDAO<Settings> {
    PublicSettings getPublicSettings();
}
