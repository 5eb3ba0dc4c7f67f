package com.jetbrains.bundle.hub_client.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Whether a service is registered in a hub, or why that could not be checked.
 */
public class HubServiceCheckResult {
  /**
   * As checkService builds it, CHECKED comes with exists true or false and no cause, and
   * CANNOT_CHECK with a null exists and the cause as text.
   */
  public enum Status { CHECKED, CANNOT_CHECK }

  private final Status status;
  private final Boolean exists;
  private final String cause;

  public HubServiceCheckResult(@NotNull Status status, @Nullable Boolean exists, @Nullable String cause) {
    this.status = status;
    this.exists = exists;
    this.cause = cause;
  }

  @NotNull
  public Status getStatus() {
    return status;
  }

  /**
   * Null when it could not be checked.
   */
  @Nullable
  public Boolean exists() {
    return exists;
  }

  @Nullable
  public String getCause() {
    return cause;
  }
}
