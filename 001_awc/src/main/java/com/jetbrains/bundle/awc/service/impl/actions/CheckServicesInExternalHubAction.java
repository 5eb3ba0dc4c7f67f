/*
 * Asks the Hub URL validator whether the services the product has registered with its Hub,
 * together with their secrets, are registered in a given external Hub, and returns that
 * service-to-secret map when the check passes. It is read-only, so the executor runs it without
 * the write lock.
 */
package com.jetbrains.bundle.awc.service.impl.actions;

import com.jetbrains.bundle.api.internal.awc.ext.model.HubSettings;
import com.jetbrains.bundle.awc.exceptions.AdminConsoleException;
import com.jetbrains.bundle.awc.exceptions.ErrorMessage;
import com.jetbrains.bundle.awc.service.MigrationServicesProvider;
import com.jetbrains.bundle.hub_client.util.validation.HubUrlValidator;
import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class CheckServicesInExternalHubAction extends HubMigrationAction<Map<String, String>> {

  @NotNull
  private final String myExternalHubUrl;
  @NotNull
  private final HubUrlValidator myHubUrlValidator;

  public CheckServicesInExternalHubAction(@NotNull String url,
                                          @NotNull MigrationServicesProvider migrationServicesProvider) {
    super(migrationServicesProvider);

    myExternalHubUrl = url;
    myHubUrlValidator = migrationServicesProvider.getHubUrlValidator();
  }

  @Override
  boolean isReadOnly() {
    return true;
  }

  @Override
  Map<String, String> execute() throws AdminConsoleException {
    return checkProductServicesAreRegisteredInHub(myExternalHubUrl);
  }

  private Map<String, String> checkProductServicesAreRegisteredInHub(final String hubUrl) throws AdminConsoleException {
    HubSettings hubSettings = getAdminConsoleExtension().getHubSettings();
    Map<String, String> servicesInHubWithSecrets = hubSettings.getHubServicesWithSecrets();
    // Problems are read back from this result after the validator call. Only the first recorded
    // error's description goes into the exception, so any later errors are not reported.
    final ValidationResult result = new ValidationResult();
    myHubUrlValidator.checkServicesAreRegisteredInHub(hubUrl, servicesInHubWithSecrets, result, "hubUrl");
    if (result.hasErrors()) {
      throw new AdminConsoleException(ErrorMessage.TARGET_HUB_DOES_NOT_HAVE_SERVICES_REGISTERED_BY_PRODUCT, result.getErrors()[0].getDescription());
    }
    return servicesInHubWithSecrets;
  }
}
