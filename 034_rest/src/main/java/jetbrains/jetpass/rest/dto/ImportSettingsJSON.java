/*
 * Adds an import folder path to the settings in SettingsJSON; the folder is a plain string, not
 * checked here, and left out of the JSON when null.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.api.settings.ImportSettings;

/**
 * Where the hub imports from.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ImportSettingsJSON extends SettingsJSON implements ImportSettings {
  private String importFolder;

  @Override
  public String getImportFolder() {
    return importFolder;
  }

  public void setImportFolder(String importFolder) {
    this.importFolder = importFolder;
  }
}
