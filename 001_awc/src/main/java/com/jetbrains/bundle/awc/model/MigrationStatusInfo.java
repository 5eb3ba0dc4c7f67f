package com.jetbrains.bundle.awc.model;

/**
 * The status of a migration as the console answers it: the step (or the external hub's import
 * phase), its progress in percent and a message.
 */
public class MigrationStatusInfo {
  private String status;
  /**
   * Boxed so that a missing progress stays null and can be told apart from zero percent.
   */
  private Integer progress;
  private String message;

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public Integer getProgress() {
    return progress;
  }

  public void setProgress(Integer progress) {
    this.progress = progress;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }
}
