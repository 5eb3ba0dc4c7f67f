/*
 * Collects error entries in the order added, each optionally tied to a field. Lookups and removals
 * go by field name, and updateFrom appends another result's entries without checking for
 * duplicates.
 */
package com.jetbrains.bundle.hub_client.util.validation;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The errors found while validating a form, in the order found; sent
 * to the client as {"errors": [...]}.
 */
public class ValidationResult {
  public enum Error {
    INVALID_HUB_URL,
    HUB_IS_NOT_AVAILABLE,
    HUB_LICENSE_IS_NOT_VALID,
    SERVICE_IS_NOT_REGISTERED_IN_HUB
  }

  private final List<ErrorInfo> errors = new ArrayList<>();

  public void addError(@NotNull ErrorInfo error) {
    errors.add(error);
  }

  public void addError(@NotNull Error error, @Nullable String field, String message) {
    // The enum constant's name becomes the error code, for example INVALID_HUB_URL, with no
    // parameters.
    addError(new ErrorInfo(error.name(), message, Collections.<String, String>emptyMap(), field));
  }

  public boolean hasErrors() {
    return !errors.isEmpty();
  }

  /**
   * Kept out of JSON; it is just the inverse of hasErrors.
   */
  @JsonIgnore
  public boolean isEmpty() {
    return errors.isEmpty();
  }

  public ErrorInfo[] getErrors() {
    // Returns a copy, so changes to the array do not touch this result.
    return errors.toArray(new ErrorInfo[0]);
  }

  public boolean hasErrorForField(@Nullable String field) {
    return getErrorForField(field) != null;
  }

  @Nullable
  public ErrorInfo getErrorForField(@Nullable String field) {
    for (ErrorInfo error : errors) {
      // A null field never matches, so errors without a field cannot be found this way; the first
      // match in order wins.
      if (field != null && field.equals(error.getField())) {
        return error;
      }
    }
    return null;
  }

  /**
   * Removes every error of the field and returns them.
   */
  @NotNull
  public Collection<ErrorInfo> removeErrorForField(@Nullable String field) {
    return removeErrorForFields(Collections.singletonList(field));
  }

  @NotNull
  public Collection<ErrorInfo> removeErrorForFields(@NotNull Collection<String> fields) {
    List<ErrorInfo> removed = new ArrayList<>();
    for (Iterator<ErrorInfo> it = errors.iterator(); it.hasNext(); ) {
      ErrorInfo error = it.next();
      // Errors with no field are never removed, even when the collection holds null.
      if (error.getField() != null && fields.contains(error.getField())) {
        removed.add(error);
        it.remove();
      }
    }
    return removed;
  }

  /**
   * Adds the errors of the other result.
   */
  public void updateFrom(@NotNull ValidationResult other) {
    errors.addAll(other.errors);
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder("Validation failed:");
    for (ErrorInfo error : errors) {
      // An error without a field prints as "null: ", for example " null: Hub URL must not be
      // empty;".
      result.append(' ').append(error.getField()).append(": ").append(error.getDescription()).append(';');
    }
    return result.toString();
  }
}
