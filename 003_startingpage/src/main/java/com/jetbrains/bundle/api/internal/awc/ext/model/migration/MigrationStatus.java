/*
 * Holds a migration's step, message and progress. The clone is shallow, which is enough because
 * the three fields are an enum, a String and an Integer, all immutable.
 */
package com.jetbrains.bundle.api.internal.awc.ext.model.migration;

/**
 * The step a migration is at, with a message and its progress in percent.
 */
public class MigrationStatus implements MigrationStatusInterface, Cloneable {
  private MigrationStatusEnum status;
  private String message;
  private Integer progress;

  @Override
  public MigrationStatusEnum getStatus() {
    return status;
  }

  public void setStatus(MigrationStatusEnum status) {
    this.status = status;
  }

  @Override
  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  @Override
  public Integer getProgress() {
    return progress;
  }

  public void setProgress(Integer progress) {
    this.progress = progress;
  }

  @Override
  public MigrationStatus clone() {
    try {
      return (MigrationStatus) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }
}
