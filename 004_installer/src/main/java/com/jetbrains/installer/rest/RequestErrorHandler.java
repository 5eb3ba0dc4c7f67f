/*
 * Turns exceptions thrown while handling requests into HTTP error responses. Spring applies this
 * advice to controllers, and each handler sets its status through its annotation and returns the
 * response body. Validation failures return 400 with the exception's own result. Unknown resources
 * return 404 with a one-entry map. Token and lockout failures return 403 with error result
 * objects. Hub failures return 403 or 401 with their validation result. Only the validation
 * handler logs, at debug level, and it uses convertToString to flatten the errors.
 */
package com.jetbrains.installer.rest;

import com.jetbrains.bundle.hub_client.util.validation.ErrorInfo;
import com.jetbrains.bundle.hub_client.util.validation.ValidationException;
import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.bundle.util.auth.exceptions.AuthenticationException;
import com.jetbrains.bundle.util.auth.exceptions.TooManyFailedAuthAttemptsException;
import com.jetbrains.installer.model.error.ErrorResult;
import com.jetbrains.installer.model.error.InvalidAuthTokenResult;
import com.jetbrains.installer.model.error.TooManyFailedAuthAttemptsResult;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Handles exceptions thrown while processing requests and sends appropriate error responses
 */
@ControllerAdvice
public class RequestErrorHandler {
    private final Logger LOG = LoggerFactory.getLogger(getClass());

    /**
     * Key of the single entry in the 404 response body.
     */
    public static final String ERROR_PARAM = "error";

    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ExceptionHandler({ValidationException.class})
    @ResponseBody
    public ValidationResult handleException(ValidationException exception, HttpServletRequest request) {
        // convertToString runs before the call, so the error text is built even when debug logging
        // is off.
        LOG.debug("Validation error on {} request to {}: {}",request.getMethod(),request.getRequestURI(),
                convertToString(exception.getResult()));

        return exception.getResult();
    }

    private String convertToString(@Nullable ValidationResult result) {
        // A null result, a null error array and an empty array all give fixed text, so the debug
        // line still logs without failing.
        if (result == null || result.getErrors() == null || result.getErrors().length == 0) {
            return "no additional info";
        }
        // The leading newline puts each error on its own line below the log prefix. For example,
        // one error gives "\nfield ==> error[description][developerMessage]\n", and any null part
        // is appended as "null".
        StringBuilder stringBuilder = new StringBuilder("\n");
        for(ErrorInfo errorInfo : result.getErrors()){
            stringBuilder
                    .append(errorInfo.getField()).append(" ==> ")
                    .append(errorInfo.getError())
                    .append('[').append(errorInfo.getDescription()).append(']')
                    .append('[').append(errorInfo.getDeveloperMessage()).append(']').append('\n');
        }
        return stringBuilder.toString();
    }

    @ResponseStatus(HttpStatus.NOT_FOUND)
    @ExceptionHandler(UnknownResourceException.class)
    @ResponseBody
    public Map<String, String> handleUnknownResourceException(UnknownResourceException exception) {
        HashMap<String,String> result = new HashMap<String, String>();
        // The message embeds the URI carried by the exception, for example "Requested resource not
        // found: /x".
        result.put(ERROR_PARAM,
                String.format("Requested resource not found: %s", exception.getRequestURI()));
        return result;
    }

    @ResponseStatus(HttpStatus.FORBIDDEN)
    @ExceptionHandler({AuthenticationException.class})
    @ResponseBody
    public ErrorResult handleException(AuthenticationException exception) {
        // The body holds a fixed code and message plus the token storage's string form, so
        // getTokenStorage must not return null here.
        return new InvalidAuthTokenResult("INVALID_AUTH_TOKEN",
                "Invalid auth token",
                exception.getTokenStorage().toString());
    }

    @ResponseStatus(HttpStatus.FORBIDDEN)
    @ExceptionHandler({TooManyFailedAuthAttemptsException.class})
    @ResponseBody
    public ErrorResult handleException(TooManyFailedAuthAttemptsException exception){
        // Besides the code and message, the body gives the wait interval in milliseconds and the
        // failed attempt count.
        return new TooManyFailedAuthAttemptsResult("TOO_MANY_FAILED_AUTHENTICATION_ATTEMPTS",
                "Too many failed authentication attempts",
                exception.getIntervalToWaitInMillis(),
                exception.getFailedAttemptsCount(), exception.getTokenStorage().toString());
    }

    @ResponseStatus(HttpStatus.FORBIDDEN)
    @ExceptionHandler({HubForbiddenException.class})
    @ResponseBody
    public ValidationResult handleHubForbiddenException(HubForbiddenException exception){
        // The exception's validation result is returned unchanged as the 403 body.
        return exception.getValidationResult();
    }

    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    @ExceptionHandler({HubAuthenticationFailedException.class})
    @ResponseBody
    public ValidationResult handleAuthenticationFailedException(HubAuthenticationFailedException exception){
        // Same body as the hub forbidden case, but the status is 401 instead of 403.
        return exception.getValidationResult();
    }
}
