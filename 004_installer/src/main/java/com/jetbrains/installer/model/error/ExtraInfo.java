/*
 * Holder for an arbitrary cause object attached to an ErrorResult.
 */
package com.jetbrains.installer.model.error;

public class ExtraInfo {

  private Object cause;


  public ExtraInfo(Object cause) {
    this.cause = cause;
  }

  public Object getCause() {
    return cause;
  }
}
