/*
 * Wraps an arbitrary cause object, which may be null.
 */
package com.jetbrains.bundle.awc.model.error;

public class ExtraInfo {

  private Object cause;

  public ExtraInfo(Object cause) {
    this.cause = cause;
  }

  public Object getCause() {
    return cause;
  }
}
