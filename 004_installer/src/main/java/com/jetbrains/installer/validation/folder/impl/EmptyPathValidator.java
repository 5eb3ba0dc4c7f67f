/*
 * Rejects a null or zero-length path string with a must-not-be-empty error and passes anything
 * else.
 */
package com.jetbrains.installer.validation.folder.impl;

import com.jetbrains.bundle.hub_client.util.validation.ErrorInfo;
import com.jetbrains.installer.validation.ValidationError;
import com.jetbrains.installer.validation.folder.InstallPathValidator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class EmptyPathValidator implements InstallPathValidator {

  @Override
  @Nullable
  public ErrorInfo checkPath(@NotNull String rawPathStr, @NotNull String fieldPath) {
    // Spring's isEmpty only tests for null or a zero-length string, so whitespace-only input such
    // as " " is not empty here and passes.
    if (StringUtils.isEmpty(rawPathStr)) {
      return ValidationError.PROPERTY_MUST_NOT_BE_EMPTY.toErrorInfo("Directory must be specified", fieldPath);
    }
    return null;
  }
}
