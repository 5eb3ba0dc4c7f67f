/*
 * Reports an external Hub that refused an import. The exception message uses EXTERNAL_HUB_ERROR
 * with the Hub URL. Separately, the Hub's own error is read from the WebApplicationException
 * response and wrapped in a delegate. The delegate forwards every field unchanged except the
 * message, which gains a hint about the missing permission. Callers get that enriched error
 * through getError().
 */
package com.jetbrains.bundle.awc.exceptions;

import java.net.URI;

import javax.ws.rs.WebApplicationException;

import jetbrains.jetpass.client.resource.ErrorHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * External Hub does not allow 'import'.
 * Extra info about the likely cause is provided in the {@link #getError()} method.
 */
public class ImportForbiddenException extends AdminConsoleException {
  @NotNull
  private final com.intellij.hub.core.Error error;

  public ImportForbiddenException(@NotNull String hubUrl, @NotNull WebApplicationException cause) {
    super(ErrorMessage.EXTERNAL_HUB_ERROR, cause, hubUrl);
    // The Hub error is read once, here in the constructor. The anonymous class below captures it,
    // so later calls do not touch the response again.
    com.intellij.hub.core.Error originalError = ErrorHelper.INSTANCE.readError(cause);
    this.error = new com.intellij.hub.core.Error() {
      @NotNull
      @Override
      public String getError() {
        return originalError.getError();
      }

      @Override
      public int getStatusCode() {
        return originalError.getStatusCode();
      }

      @NotNull
      @Override
      public String getMessage() {
        // Only the message is changed: the permission hint is appended to whatever text the Hub
        // returned.
        return originalError.getMessage() + " (most probably user currently logged in to external Hub doesn't have 'Low Level Administration' " +
                                            "permission)";
      }

      @Nullable
      @Override
      public String getDeveloperMessage() {
        return originalError.getDeveloperMessage();
      }

      @Nullable
      @Override
      public URI getURI() {
        return originalError.getURI();
      }

      @Nullable
      @Override
      public String getField() {
        return originalError.getField();
      }
    };
  }

  @NotNull
  public com.intellij.hub.core.Error getError() {
    return error;
  }
}
