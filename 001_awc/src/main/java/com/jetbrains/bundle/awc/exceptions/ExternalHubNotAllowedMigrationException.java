package com.jetbrains.bundle.awc.exceptions;

import org.jetbrains.annotations.NotNull;

/**
 * Throws when we try to connect to External Hub without owning own license.
 */
public class ExternalHubNotAllowedMigrationException extends AdminConsoleException {

  /**
   * The URL goes into the message, which tells the user to enter an external Hub URL.
   */
  public ExternalHubNotAllowedMigrationException(@NotNull String hubUrl) {
    super(ErrorMessage.EXTERNAL_HUB_DOES_NOT_ALLOW_MIGRATION, hubUrl);
  }
}
