/*
 * Checks that a path can be written to, and builds the user-aware location errors for
 * inaccessible, missing, empty or unwritable folders. checkPath relies on
 * SystemUtil.checkFolderIsWritable and turns its non-null message into a not-writable error. Each
 * construct method follows the same pattern: when the config names an installation user, that user
 * goes into the parameters and the by-user variant of the error is chosen; otherwise the plain
 * variant is used.
 */
package com.jetbrains.installer.validation.folder.impl;

import com.jetbrains.bundle.hub_client.util.validation.ErrorInfo;
import com.jetbrains.installer.model.WizardBackendConfig;
import com.jetbrains.installer.validation.ValidationError;
import com.jetbrains.installer.validation.folder.InstallPathValidator;
import com.jetbrains.service.util.SystemUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FolderWriteAccessValidator implements InstallPathValidator {
  @Autowired
  WizardBackendConfig wizardBackendConfig;

  @Override
  @Nullable
  public ErrorInfo checkPath(@NotNull String rawPathStr, @NotNull String fieldPath) {
    final String error = SystemUtil.checkFolderIsWritable(new File(rawPathStr));
    if(error != null) {
      // The same message serves as both the user-facing parameter and the developer message.
      return constructNoWriteAccessError(error, error, fieldPath);
    }
    return null;
  }

  @NotNull
  public ErrorInfo constructInaccessibleError(@NotNull String location, @NotNull String developerMessage, @NotNull String fieldPath){
    // The location goes in under the key location; a non-null installation user also adds a user
    // parameter, so a user named svc gives LOCATION_NOT_ACCESSIBLE_BY_USER with both keys.
    final String installationUser = wizardBackendConfig.getInstallationUser();
    Map<String,String> parameters = new HashMap<>();
    parameters.put("location", location);

    if(installationUser != null){
      parameters.put("user", installationUser);
      return ValidationError.LOCATION_NOT_ACCESSIBLE_BY_USER.toErrorInfo(parameters, developerMessage, fieldPath);
    }
    return ValidationError.LOCATION_NOT_ACCESSIBLE.toErrorInfo(parameters, developerMessage, fieldPath);
  }

  @NotNull
  public ErrorInfo constructInaccessibleOrNotExistError(@NotNull String location, @NotNull String developerMessage, @NotNull String fieldPath){
    // Same shape as constructInaccessibleError, but picks the not-exist-or-not-accessible error
    // pair.
    final String installationUser = wizardBackendConfig.getInstallationUser();
    Map<String, String> parameters = new HashMap<>();
    parameters.put("location", location);

    if(installationUser != null){
      parameters.put("user", installationUser);
      return ValidationError.LOCATION_NOT_EXIST_OR_NOT_ACCESSIBLE_BY_USER.toErrorInfo(parameters, developerMessage, fieldPath);
    }
    return ValidationError.LOCATION_NOT_EXIST_OR_NOT_ACCESSIBLE.toErrorInfo(parameters, developerMessage, fieldPath);
  }

  @NotNull
  public ErrorInfo constructInaccessibleOrEmptyError(@NotNull String location, @NotNull String developerMessage, @NotNull String fieldPath){
    // Same shape again, picking the empty-or-not-accessible error pair.
    final String installationUser = wizardBackendConfig.getInstallationUser();
    Map<String, String> parameters = new HashMap<>();
    parameters.put("location", location);

    if(installationUser != null){
      parameters.put("user", installationUser);
      return ValidationError.LOCATION_IS_EMPTY_OR_NOT_ACCESSIBLE_BY_USER.toErrorInfo(parameters, developerMessage, fieldPath);
    }
    return ValidationError.LOCATION_IS_EMPTY_OR_NOT_ACCESSIBLE.toErrorInfo(parameters, developerMessage, fieldPath);
  }

  @NotNull
  public ErrorInfo constructNoWriteAccessError(@NotNull String message, @NotNull String developerMessage, @Nullable String fieldPath) {
    // Unlike the other builders, the parameter key is message rather than location, and fieldPath
    // may be null.
    final String installationUser = wizardBackendConfig.getInstallationUser();
    Map<String, String> parameters = new HashMap<>();
    parameters.put("message", message);

    if(installationUser != null){
      parameters.put("user", installationUser);
      return ValidationError.LOCATION_NOT_WRITABLE_BY_USER.toErrorInfo(parameters, developerMessage, fieldPath);
    }
    return ValidationError.LOCATION_NOT_WRITABLE.toErrorInfo(parameters, developerMessage, fieldPath);
  }
}
