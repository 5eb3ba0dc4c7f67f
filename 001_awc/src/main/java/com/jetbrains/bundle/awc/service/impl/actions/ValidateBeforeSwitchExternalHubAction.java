/*
 * Checks that an external Hub at the given URL is ready to be switched to, and reports itself as
 * read-only. The URL is validated first. A nested action, run through the Hub action executor,
 * then fetches the product services registered in that Hub. The id and secret of the first
 * returned service build a client factory, which is used for both the migration-permission check
 * and the home-URL lookup. An unavailable home URL is rejected unless the caller has already
 * confirmed that it is not used.
 */
package com.jetbrains.bundle.awc.service.impl.actions;

import com.jetbrains.bundle.awc.exceptions.AdminConsoleException;
import com.jetbrains.bundle.awc.exceptions.ErrorMessage;
import com.jetbrains.bundle.awc.exceptions.HubHomeUrlUnavailableException;
import com.jetbrains.bundle.awc.model.ExternalHubInfo;
import com.jetbrains.bundle.awc.service.MigrationServicesProvider;
import com.jetbrains.bundle.hub_client.util.validation.DefaultServiceClientFactory;
import com.jetbrains.bundle.hub_client.util.validation.IServiceClientFactory;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ValidateBeforeSwitchExternalHubAction extends HubMigrationAction<ExternalHubInfo> {

  @NotNull final String myHubUrl;
  /**
   * When true, an unavailable Hub home URL is accepted rather than raising
   * HubHomeUrlUnavailableException.
   */
  private boolean myConfirmedNotUsingHomeUrlFlag;

  public ValidateBeforeSwitchExternalHubAction(
      @NotNull String hubUrl,
      @NotNull MigrationServicesProvider migrationServicesProvider,
      boolean confirmedNotUsingHomeUrl) {
    super(migrationServicesProvider);
    myHubUrl = hubUrl;
    myConfirmedNotUsingHomeUrlFlag = confirmedNotUsingHomeUrl;
  }

  @Override
  boolean isReadOnly() {
    return true;
  }

  @Override
  ExternalHubInfo execute() throws AdminConsoleException {
    String hubUrl = validateExternalHubUrl(myHubUrl);

    Map<String, String> serviceId2Secret = checkProductServicesAreRegisteredInHub(hubUrl);
    // A null or empty map leaves no service credentials to authenticate with, so none of the later
    // checks can run.
    if (serviceId2Secret == null || serviceId2Secret.isEmpty()) {
      throw new AdminConsoleException(ErrorMessage.UNEXPECTED, "No trusted product services found in external Hub");
    }

    // One service's credentials are enough to authenticate; which one is picked depends on the
    // map's iteration order.
    String firstServiceId = serviceId2Secret.keySet().iterator().next();
    String firstServiceSecret = serviceId2Secret.get(firstServiceId);

    IServiceClientFactory serviceClientFactory = new DefaultServiceClientFactory(firstServiceId, firstServiceSecret);
    checkExternalHubAllowMigration(hubUrl, serviceClientFactory);
    ExternalHubInfo externalHubInfo = getAndValidateExternalHubHomeUrl(hubUrl, serviceClientFactory, firstServiceId);
    // The exception carries the home URL so it can be reported; once confirmation is given, the
    // same info is returned despite the unavailable URL.
    if (!externalHubInfo.isHubHomeUrlAvailable() && !myConfirmedNotUsingHomeUrlFlag) {
      throw new HubHomeUrlUnavailableException(externalHubInfo.getHubHomeUrl());
    }
    return externalHubInfo;
  }

  /**
   * Returns the service id to secret map produced by the nested action.
   */
  private Map<String, String> checkProductServicesAreRegisteredInHub(String hubUrl) throws AdminConsoleException {
    CheckServicesInExternalHubAction checkServicesAction = new CheckServicesInExternalHubAction(hubUrl, myMigrationServicesProvider);
    return myMigrationServicesProvider.getHubActionExecutor().execute(checkServicesAction);
  }
}
