/*
 * Maps exceptions thrown by controllers to HTTP status codes and JSON error bodies. For each
 * thrown exception, Spring picks the handler whose declared type is its closest match, so the
 * AdminConsoleException and RuntimeException handlers get whatever the more specific ones do not
 * match. Most handlers copy the exception's code and message into an ErrorResult or a subtype with
 * extra details, while the authorization failures use fixed ErrorMessage entries. All logging is
 * at debug level, and most handlers log only exceptions that have a cause.
 */
package com.jetbrains.bundle.awc.rest;

import com.intellij.hub.auth.oauth2.consumer.OAuth2TokenLoadException;
import com.jetbrains.bundle.awc.exceptions.AdminConsoleException;
import com.jetbrains.bundle.awc.exceptions.AlreadyInUseException;
import com.jetbrains.bundle.awc.exceptions.ErrorMessage;
import com.jetbrains.bundle.awc.exceptions.ExternalHubValidationException;
import com.jetbrains.bundle.awc.exceptions.ExternalHubWrappedException;
import com.jetbrains.bundle.awc.exceptions.HubHomeUrlUnavailableException;
import com.jetbrains.bundle.awc.exceptions.ImportForbiddenException;
import com.jetbrains.bundle.awc.exceptions.MigrationStatusException;
import com.jetbrains.bundle.awc.exceptions.ObjectNotFoundException;
import com.jetbrains.bundle.awc.model.error.AuthErrorResult;
import com.jetbrains.bundle.awc.model.error.ErrorResult;
import com.jetbrains.bundle.awc.model.error.ExternalHubAuthErrorResult;
import com.jetbrains.bundle.awc.model.error.ExternalHubUrlValidationFailureResult;
import com.jetbrains.bundle.awc.model.error.FailedStatusResult;
import com.jetbrains.bundle.awc.model.error.HubHomeUrlUnavailableResult;
import com.jetbrains.bundle.awc.model.error.TooManyFailedAuthAttemptsResult;
import com.jetbrains.bundle.util.auth.exceptions.AuthenticationException;
import com.jetbrains.bundle.util.auth.exceptions.TooManyFailedAuthAttemptsException;

import java.net.URI;

import javax.ws.rs.ForbiddenException;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.WebApplicationException;

import jetbrains.jetpass.client.resource.ErrorHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@ControllerAdvice
public class RequestErrorHandler {

  /**
   * The logger is non-static and built from getClass(), so a subclass logs under its own class
   * name.
   */
  protected Logger LOG = LoggerFactory.getLogger(getClass());

  /**
   * Answers 409 CONFLICT with the exception's own code and message.
   */
  @ResponseStatus(org.springframework.http.HttpStatus.CONFLICT)
  @ExceptionHandler(AlreadyInUseException.class)
  public
  @ResponseBody
  ErrorResult handleException(AlreadyInUseException exception) {
    logExceptionCausedByAnotherException(exception);
    return new ErrorResult(exception.getCode(), exception.getMessage());
  }

  @ResponseStatus(org.springframework.http.HttpStatus.NOT_FOUND)
  @ExceptionHandler(ObjectNotFoundException.class)
  public
  @ResponseBody
  ErrorResult handleException(ObjectNotFoundException exception) {
    logExceptionCausedByAnotherException(exception);
    return new ErrorResult(exception.getCode(), exception.getMessage());
  }

  /**
   * Console authentication failures get 403 FORBIDDEN and the fixed ADMIN_CONSOLE_AUTH_EXCEPTION
   * message, plus the exception's token storage as its toString text.
   */
  @ResponseStatus(HttpStatus.FORBIDDEN)
  @ExceptionHandler(AuthenticationException.class)
  public
  @ResponseBody
  ErrorResult handleException(AuthenticationException exception) {
    logExceptionCausedByAnotherException(exception);
    ErrorMessage errorMessage = ErrorMessage.ADMIN_CONSOLE_AUTH_EXCEPTION;
    return new AuthErrorResult(errorMessage.getCode(), errorMessage.getMessage(), exception.getTokenStorage().toString());
  }

  /**
   * Also 403, but the body also holds the wait interval in milliseconds and the failed-attempt
   * count next to the token storage text.
   */
  @ResponseStatus(HttpStatus.FORBIDDEN)
  @ExceptionHandler(TooManyFailedAuthAttemptsException.class)
  public
  @ResponseBody
  ErrorResult handleException(TooManyFailedAuthAttemptsException exception) {
    logExceptionCausedByAnotherException(exception);
    ErrorMessage errorMessage = ErrorMessage.TOO_MANY_FAILED_AUTHENTICATION_ATTEMPTS;
    return new TooManyFailedAuthAttemptsResult(errorMessage.getCode(), errorMessage.getMessage(), exception.getIntervalToWaitInMillis(), exception.getFailedAttemptsCount(), exception.getTokenStorage().toString());
  }
  /**
   * Raised by the migration status poll for a failed status; answers 500 with the migration status
   * info inside a FailedStatusResult.
   */
  @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
  @ExceptionHandler(MigrationStatusException.class)
  public @ResponseBody ErrorResult handleException(MigrationStatusException exception) {
    logExceptionCausedByAnotherException(exception);
    return new FailedStatusResult(exception.getCode(), exception.getMessage(), exception.getMigrationStatusInfo());
  }

  /**
   * Answers 400 with the exception's validation result attached.
   */
  @ResponseStatus(HttpStatus.BAD_REQUEST)
  @ExceptionHandler(ExternalHubValidationException.class)
  public @ResponseBody ExternalHubUrlValidationFailureResult handleException(ExternalHubValidationException e) {
    logExceptionCausedByAnotherException(e);
    return new ExternalHubUrlValidationFailureResult(e.getCode(), e.getMessage(), e.getValidationResult());
  }

  /**
   * Answers 400 with the Hub home URL held by the exception included in the body.
   */
  @ResponseStatus(HttpStatus.BAD_REQUEST)
  @ExceptionHandler(HubHomeUrlUnavailableException.class)
  public @ResponseBody HubHomeUrlUnavailableResult handleException(HubHomeUrlUnavailableException e) {
    logExceptionCausedByAnotherException(e);
    return new HubHomeUrlUnavailableResult(e.getCode(), e.getMessage(), e.getHubHomeUrl());
  }

  /**
   * A JAX-RS ForbiddenException is reported as 400 rather than 403, with the fixed
   * EXTERNAL_HUB_AUTHORIZATION_BY_TOKEN_FAILED message, and is logged even without a cause.
   */
  @ResponseStatus(HttpStatus.BAD_REQUEST)
  @ExceptionHandler(ForbiddenException.class)
  public
  @ResponseBody
  ErrorResult handleException(ForbiddenException exception) {
    logException(exception);
    ErrorMessage errorMessage = ErrorMessage.EXTERNAL_HUB_AUTHORIZATION_BY_TOKEN_FAILED;
    return new ErrorResult(errorMessage.getCode(), errorMessage.getMessage());
  }

  /**
   * Gives the same 400 response and fixed message as the ForbiddenException handler.
   */
  @ResponseStatus(HttpStatus.BAD_REQUEST)
  @ExceptionHandler(NotAuthorizedException.class)
  public
  @ResponseBody
  ErrorResult handleException(NotAuthorizedException exception) {
    logException(exception);
    ErrorMessage errorMessage = ErrorMessage.EXTERNAL_HUB_AUTHORIZATION_BY_TOKEN_FAILED;
    return new ErrorResult(errorMessage.getCode(), errorMessage.getMessage());
  }

  @ResponseStatus(HttpStatus.BAD_REQUEST)
  @ExceptionHandler(ExternalHubWrappedException.class)
  public @ResponseBody ErrorResult handleException(ExternalHubWrappedException exception) {
    logExceptionCausedByAnotherException(exception);
    // When the cause is a JAX-RS WebApplicationException, ErrorHelper reads a structured error
    // from it; any other cause leaves the error null.
    com.intellij.hub.core.Error error = exception.getCause() instanceof WebApplicationException ? ErrorHelper.INSTANCE.readError((WebApplicationException) exception.getCause()) : null;
    return new ErrorResult(exception.getCode(), exception.getMessage(), error);
  }

  @ResponseStatus(HttpStatus.BAD_REQUEST)
  @ExceptionHandler(ImportForbiddenException.class)
  public @ResponseBody ErrorResult handleException(ImportForbiddenException exception) {
    logExceptionCausedByAnotherException(exception);
    // Here the structured error comes from the exception itself, not from its cause.
    com.intellij.hub.core.Error error = exception.getError();
    return new ErrorResult(exception.getCode(), exception.getMessage(), error);
  }

  @ResponseStatus(HttpStatus.BAD_REQUEST)
  @ExceptionHandler(OAuth2TokenLoadException.class)
  public
  @ResponseBody
  ErrorResult handleException(final OAuth2TokenLoadException exception) {
    logException(exception);
    ErrorMessage errorMessage = ErrorMessage.EXTERNAL_HUB_AUTHORIZATION_BY_SERVICE_FAILED;
    // An anonymous Error adapter reads each getter from the exception when it is called. The body
    // thus reports its error, status code, message, developer message, URI and field.
    return new ExternalHubAuthErrorResult(errorMessage.getCode(), errorMessage.getMessage(), new com.intellij.hub.core.Error() {
      @NotNull
      @Override
      public String getError() {
        return exception.getError();
      }

      @Override
      public int getStatusCode() {
        return exception.getStatusCode();
      }

      @NotNull
      @Override
      public String getMessage() {
        return exception.getMessage();
      }

      @Nullable
      @Override
      public String getDeveloperMessage() {
        return exception.getDeveloperMessage();
      }

      @Nullable
      @Override
      public URI getURI() {
        return exception.getURI();
      }

      @Nullable
      @Override
      public String getField() {
        return exception.getField();
      }
    });
  }

  /**
   * Catches AdminConsoleException and any subclass without a closer handler above, such as the
   * PARAMETER_MISSING error from migration prepare.
   */
  @ResponseStatus(HttpStatus.BAD_REQUEST)
  @ExceptionHandler(AdminConsoleException.class)
  public
  @ResponseBody
  ErrorResult handleException(AdminConsoleException exception) {
    logExceptionCausedByAnotherException(exception);
    return new ErrorResult(exception.getCode(), exception.getMessage());
  }

  /**
   * Remaining runtime exceptions become 400 with the UNEXPECTED code, and the exception's message
   * is passed to ErrorMessage.UNEXPECTED.getMessage for the text.
   */
  @ResponseStatus(HttpStatus.BAD_REQUEST)
  @ExceptionHandler(RuntimeException.class)
  public
  @ResponseBody
  ErrorResult handleException(RuntimeException e) {
    logException(e);
    return new ErrorResult(ErrorMessage.UNEXPECTED.getCode(), ErrorMessage.UNEXPECTED.getMessage(e.getMessage()));
  }

  private void logException(Exception e) {
    // A null message is replaced by an empty string, and the exception with its stack trace is
    // logged at debug level.
    LOG.debug(e.getMessage() != null ? e.getMessage() : "", e);
  }

  private void logExceptionCausedByAnotherException(Exception e) {
    // An exception without a cause is not logged at all.
    if(e.getCause() != null) logException(e);
  }
}
