package com.jetbrains.installer.validation;

import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.installer.model.blocks.UpgradeSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class, which contains some context of the upgrade source processing:
 * the detected source type and the validation result.
 */
public class TypeDetectionResult {
  private ValidationResult validationResult = new ValidationResult();
  /**
   * Stays null until a type is detected, so null means no type was detected yet.
   */
  private UpgradeSource.Type type = null;

  @NotNull
  public ValidationResult getValidationResult() {
    // Always non-null; callers add errors to this shared instance instead of replacing it.
    return validationResult;
  }

  @Nullable
  public UpgradeSource.Type getType() {
    return type;
  }

  public void setType(UpgradeSource.Type type) {
    this.type = type;
  }
}
