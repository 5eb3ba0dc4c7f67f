package com.intellij.hub.core;

import java.net.URI;

/**
 * An error as the hub reports it: a machine-readable key, an HTTP status code and a message for
 * people, with optional details.
 */
public interface Error {
  String getError();

  int getStatusCode();

  String getMessage();

  String getDeveloperMessage();

  /**
   * May be null; ErrorImpl always returns null here and from getField.
   */
  URI getURI();

  String getField();
}
