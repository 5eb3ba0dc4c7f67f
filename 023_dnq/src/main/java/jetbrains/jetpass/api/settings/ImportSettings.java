package jetbrains.jetpass.api.settings;

/**
 * Where data to import from another server is put.
 */
public interface ImportSettings extends Settings {
    /**
     * The folder path as text.
     */
    String getImportFolder();
}
