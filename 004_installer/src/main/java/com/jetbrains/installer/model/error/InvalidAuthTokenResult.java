/*
 * Error result for a rejected auth token that also carries a wizard token storage string; its
 * extra data is always null.
 */
package com.jetbrains.installer.model.error;

public class InvalidAuthTokenResult extends ErrorResult {
  private final String wizardTokenStorage;

  public InvalidAuthTokenResult(String code, String message, String wizardTokenStorage) {
    super(code, message);
    this.wizardTokenStorage = wizardTokenStorage;
  }

  public String getWizardTokenStorage() {
    return wizardTokenStorage;
  }
}
