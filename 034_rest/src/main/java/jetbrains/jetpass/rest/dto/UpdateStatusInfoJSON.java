/*
 * Describes one available hub update as version, build and download URL strings; it is the nested
 * object that UpdateStatusJSON holds.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.api.settings.UpdateStatus;

/**
 * A newer version of the hub.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UpdateStatusInfoJSON implements UpdateStatus.Update {
  /**
   * All three strings are kept exactly as set, with no parsing or checks; a null one is left out
   * of output.
   */
  private String version;
  private String build;
  private String downloadUrl;

  @Override
  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  @Override
  public String getBuild() {
    return build;
  }

  public void setBuild(String build) {
    this.build = build;
  }

  @Override
  public String getDownloadUrl() {
    return downloadUrl;
  }

  public void setDownloadUrl(String downloadUrl) {
    this.downloadUrl = downloadUrl;
  }
}
