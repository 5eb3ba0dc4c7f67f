/*
 * Reports an unreachable Hub home URL and keeps that URL separately so callers can read it back.
 */
package com.jetbrains.bundle.awc.exceptions;

public class HubHomeUrlUnavailableException extends AdminConsoleException {
  private final String myHubHomeUrl;

  public HubHomeUrlUnavailableException(String hubHomeUrl) {
    super(ErrorMessage.HUB_HOME_URL_IS_INVALID, hubHomeUrl);
    this.myHubHomeUrl = hubHomeUrl;
  }

  public String getHubHomeUrl() {
    return myHubHomeUrl;
  }
}
