/*
 * An ErrorResult that carries the hub home URL the error refers to, next to the code and message.
 */
package com.jetbrains.bundle.awc.model.error;

public class HubHomeUrlUnavailableResult extends ErrorResult {

  private final String hubHomeUrl;

  public HubHomeUrlUnavailableResult(int code, String message, String hubHomeUrl) {
    super(code, message);
    this.hubHomeUrl = hubHomeUrl;
  }

  public String getHubHomeUrl() {
    return hubHomeUrl;
  }
}
