/*
 * Switches the product between the built-in Hub and an external Hub. A null URL switches back to
 * the internal Hub, and a URL applies that external Hub. Each direction is refused while the
 * internal Hub is in use, because moving from it requires the Hub-to-Hub migration. Before a URL
 * is applied, it is validated by a separate ValidateBeforeSwitchExternalHubAction run through the
 * Hub action executor, and the Hub's home URL is preferred when it is reported available.
 */
package com.jetbrains.bundle.awc.service.impl.actions;

import com.jetbrains.bundle.api.internal.awc.ext.model.HubSettings;
import com.jetbrains.bundle.awc.exceptions.AdminConsoleException;
import com.jetbrains.bundle.awc.model.ExternalHubInfo;
import com.jetbrains.bundle.awc.service.MigrationServicesProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SwitchExternalHubAction extends HubMigrationAction<Void> {

  /**
   * Null selects the internal Hub.
   */
  final @Nullable String myUrl;
  /**
   * Passed to the validation action to let an unavailable home URL be accepted.
   */
  private boolean myConfirmedNotUsingHomeUrlFlag;


  public SwitchExternalHubAction(final @Nullable String url,
                                 final @NotNull MigrationServicesProvider migrationServicesProvider,
                                 boolean confirmedNotUsingHomeUrl) {
    super(migrationServicesProvider);
    this.myUrl = url;
    this.myConfirmedNotUsingHomeUrlFlag = confirmedNotUsingHomeUrl;
  }

  @Override
  boolean isReadOnly() {
    return false;
  }

  @Override
  Void execute() throws AdminConsoleException {
    final HubSettings hubSettings = getAdminConsoleExtension().getHubSettings();

    if (myUrl == null) {
      if (hubSettings.isInternal()) {
        throw new AdminConsoleException("Can not switch from internal Hub. Product has already used that.");
      }
      getAdminConsoleExtension().switchToInternalHub();
    } else {
      if (hubSettings.isInternal()) {
        throw new AdminConsoleException("Can not switch from internal Hub to External without Hub-to-Hub migration.");
      }

      String validHubUrl = getValidatedHubUrl(myUrl, myConfirmedNotUsingHomeUrlFlag);
      getAdminConsoleExtension().applyExternalHub(validHubUrl);
    }
    return null;
  }

  /**
   * Runs validation as its own action through the executor instead of calling it inline.
   */
  protected final @NotNull ExternalHubInfo getExternalHubUrlInfo(final @NotNull String hubUrl) throws AdminConsoleException {
    final ValidateBeforeSwitchExternalHubAction validateBeforeSwitchExternalHubAction = new ValidateBeforeSwitchExternalHubAction(hubUrl,
                                                                                                                                  myMigrationServicesProvider,
                                                                                                                                  myConfirmedNotUsingHomeUrlFlag);
    return myMigrationServicesProvider.getHubActionExecutor().execute(validateBeforeSwitchExternalHubAction);
  }


  /**
   * Returns the home URL when available, otherwise the Hub URL that validation resolved.
   */
  protected final @NotNull String getValidatedHubUrl(String hubUrl, boolean hubUrlConfirmed) throws AdminConsoleException {
    ExternalHubInfo externalHubInfo = getExternalHubUrlInfo(hubUrl);
    return externalHubInfo.isHubHomeUrlAvailable() ? externalHubInfo.getHubHomeUrl() : externalHubInfo.getHubUrl();
  }
}
