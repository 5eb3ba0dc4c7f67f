/*
 * Builds "not found" errors from an optional object name and id. All constructors pass through the
 * three-argument form.
 */
package com.jetbrains.bundle.awc.exceptions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This exception is thrown when object not found.
 */
public class ObjectNotFoundException extends AdminConsoleException {
  private static final String DEFAULT_OBJECT_NAME = "Object";

  public ObjectNotFoundException() {
    this(null, null);
  }

  public ObjectNotFoundException(@NotNull Throwable cause) {
    this(null, null, cause);
  }

  public ObjectNotFoundException(@Nullable String objectName, @Nullable String objectId) {
    this(objectName, objectId, null);
  }

  public ObjectNotFoundException(@Nullable String objectName, @Nullable String objectId, @Nullable Throwable cause) {
    // A missing name becomes "Object" and a missing id is omitted. So ("User", "42") gives "User
    // (42) not found.", while (null, null) gives "Object not found.".
    super(ErrorMessage.OBJECT_NOT_FOUND_EXCEPTION, cause,
          (objectName != null ? objectName : DEFAULT_OBJECT_NAME) + (objectId != null ? " (" + objectId + ")" : "")
    );
  }
}
