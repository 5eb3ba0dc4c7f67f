/*
 * Reports that the external Hub version is older than the built-in one, formatted with both
 * version strings.
 */
package com.jetbrains.bundle.awc.exceptions;

import org.jetbrains.annotations.NotNull;

public class ExternalHubIsTooOldException extends AdminConsoleException {

  public ExternalHubIsTooOldException(@NotNull String externalHubVersion, @NotNull String currentHubVersion) {
    super(ErrorMessage.EXTERNAL_HUB_VERSION_IS_LESSER_THEN_VERSION_OF_BUILTIN_HUB, externalHubVersion, currentHubVersion);
  }
}
