/*
 * Prepares a migration from the product's internal Hub to an external Hub. execute checks the
 * product's Hub settings, validates and stores the external Hub URL, then registers a new service
 * in the external Hub and stores its id, secret and trusted flag. The state lives in a migration
 * holder reached through getMigration, initMigrationState and updateMigrationState. Each step is
 * skipped when an earlier run already stored its result, so a repeated call resumes instead of
 * starting over. URL validation also rejects a URL whose public settings ID matches the internal
 * Hub's, since that URL reaches the internal Hub itself.
 */
package com.jetbrains.bundle.awc.service.impl.actions;

import com.intellij.hub.auth.basic.BasicAuthToken;
import com.intellij.hub.auth.oauth2.consumer.OneTimeTokenHolder;
import com.intellij.hub.auth.oauth2.token.AccessToken;
import com.jetbrains.bundle.api.internal.awc.ext.model.HubSettings;
import com.jetbrains.bundle.api.internal.awc.ext.model.migration.Migration;
import com.jetbrains.bundle.api.internal.awc.ext.model.migration.MigrationInterface;
import com.jetbrains.bundle.awc.exceptions.AdminConsoleException;
import com.jetbrains.bundle.awc.exceptions.ErrorMessage;
import com.jetbrains.bundle.awc.exceptions.ExternalHubValidationException;
import com.jetbrains.bundle.awc.service.MigrationServicesProvider;
import com.jetbrains.bundle.hub_client.util.HubServiceCheckResult;
import com.jetbrains.bundle.hub_client.util.HubUtil;
import com.jetbrains.bundle.hub_client.util.validation.DefaultServiceClientFactory;
import com.jetbrains.bundle.hub_client.util.validation.IServiceClientFactory;
import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Objects;

import javax.ws.rs.ForbiddenException;

import jetbrains.jetpass.client.FieldPartial;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.client.accounts.ServiceClient;
import jetbrains.jetpass.client.accounts.SettingClient;
import jetbrains.jetpass.client.hub.HubClient;
import jetbrains.jetpass.rest.dto.ServiceJSON;
import jetbrains.jetpass.rest.dto.SettingsJSON;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Prepares migration
 * 1. It validates the user input - checks entered Hub url
 * 2. Creates Hub service in the external Hub.
 * 3. Saves all the required information to Hub migration holder.
 */
public class PrepareMigrationAction extends HubMigrationAction<MigrationInterface> {

    /**
     * Passed to HubUtil.createService as the application name of the created service.
     */
    public static final String HUB_TO_HUB_MIGRATION_SERVICE_APPLICATION_NAME = "Hub Exporter";
    /**
     * Passed to HubUtil.createService as the manufacturer of the created service.
     */
    public static final String MANUFACTURER = "JetBrains";
    @NotNull
    private final String myHubUrl;
    /**
     * Becomes the single entry in the redirect URI list of the service created in the external
     * Hub.
     */
    private final String myRedirectUriForExternalHubService;
    /**
     * Login and password are optional; only when both are non-null is the service created with
     * basic authentication, otherwise creation is attempted anonymously.
     */
    private final String myUserLogin;
    private final String myUserPassword;
    /**
     * When set, the product's Hub settings must allow relinking, and the service name uses
     * "Migration" instead of "Export".
     */
    private final boolean myRelinkAfterImportFlag;

    public PrepareMigrationAction(@NotNull String hubUrl,
                                  String redirectUriForExternalHubService,
                                  @Nullable String userLogin,
                                  @Nullable String userPassword,
                                  @NotNull MigrationServicesProvider migrationServicesProvider,
                                  boolean relinkAfterImport) {
        super(migrationServicesProvider);
        myHubUrl = hubUrl;
        myRedirectUriForExternalHubService = redirectUriForExternalHubService;
        myUserLogin = userLogin;
        myUserPassword = userPassword;
        myRelinkAfterImportFlag = relinkAfterImport;
    }

    @Override
    boolean isReadOnly() {
        // The action writes migration state through initMigrationState and
        // setMigrationServiceInfo.
        return false;
    }

    @Override
    @NotNull
    MigrationInterface execute() throws AdminConsoleException {
        final HubSettings hubSettings = getAdminConsoleExtension().getHubSettings();
        // Migration only makes sense from a bundled Hub, so an external-only setup is refused
        // before any state is touched.
        if (!hubSettings.isInternal()) {
            throw new AdminConsoleException("Product doesn't contain internal Hub");
        }

        // A relink request is refused up front when the settings forbid it, so no external service
        // gets created for a migration that cannot finish.
        if (myRelinkAfterImportFlag && !hubSettings.isRelinkToExternalHubAllowed()) {
            throw new AdminConsoleException(ErrorMessage.RELINK_TO_EXTERNAL_HUB_AFTER_IMPORT_IS_NOT_ALLOWED);
        }

        // Check entered Hub settings, save url, id and secret of the service in external Hub
        MigrationInterface migration = getMigration();
        // URL validation and state initialisation run only when no URL is stored yet; a second
        // call keeps the URL accepted the first time and ignores a newly entered one.
        if (migration == null || migration.getExternalHubUrl() == null) {
            String validHubUrl = validateExternalHubUrl(myHubUrl);
            initMigrationState(validHubUrl, myRelinkAfterImportFlag);
        }

        // Read again because initMigrationState may have just created or replaced the holder's
        // migration.
        migration = getMigration();
        // A service is created only while its id or secret is still missing, so an interrupted run
        // does not register a second service.
        if (migration.getExternalHubServiceId() == null || migration.getExternalHubServiceSecret() == null) {
            final HubClient hubClient = getHubClient(migration.getExternalHubUrl());
            boolean serviceCreated = false;
            // Each pass draws a fresh random id and secret and repeats until the external Hub
            // reports that id as free and a service has been created with it.
            while (!serviceCreated) {
                final String serviceId = HubUtil.generateHubServiceId();
                final String serviceSecret = HubUtil.generateHubServiceSecret();
                // The check runs with an accounts client built from the candidate credentials, to
                // learn whether a service with this id already exists.
                final HubServiceCheckResult checkResult = HubUtil.checkService(hubClient.getAccountsClient(serviceId, serviceSecret));
                // If the external Hub cannot be reached or cannot answer, the loop stops with an
                // error instead of retrying forever.
                if (checkResult.getStatus() == HubServiceCheckResult.Status.CANNOT_CHECK) {
                    throw new AdminConsoleException(ErrorMessage.EXTERNAL_HUB_ERROR, checkResult.getCause());
                }
                final Boolean exists = checkResult.exists();
                // Only an explicit false from the check counts as a free id; true and null both
                // lead to another pass with new credentials.
                if (exists != null && !exists) {
                    boolean isServiceVerified;
                    // With credentials, a one-time basic-auth token authorises the creation
                    // through the service client of that user's accounts client.
                    if (myUserLogin != null && myUserPassword != null) {
                        final OneTimeTokenHolder tokenHolder = new OneTimeTokenHolder(new BasicAuthToken(myUserLogin, myUserPassword));
                        final BaseAccountsClient accountsClient = hubClient.getAccountsClient(tokenHolder);

                        final ServiceClient serviceClient = accountsClient.getServiceClient();

                        final ServiceJSON service = HubUtil.createService(
                                serviceClient,
                                serviceId,
                                serviceSecret,
                                getHubToHubMigrationServiceName(),
                                HUB_TO_HUB_MIGRATION_SERVICE_APPLICATION_NAME,
                                MANUFACTURER,
                                null,
                                Collections.singletonList(myRedirectUriForExternalHubService));

                        // isTrusted may be null; only an explicit TRUE marks the service as
                        // verified.
                        isServiceVerified = Boolean.TRUE.equals(service.isTrusted());
                    } else {
                        // No credentials given: try to create the service in Hub anonymously
                        try {
                            final ServiceJSON service = HubUtil.createService(
                                    hubClient,
                                    serviceId,
                                    serviceSecret,
                                    getHubToHubMigrationServiceName(),
                                    HUB_TO_HUB_MIGRATION_SERVICE_APPLICATION_NAME,
                                    MANUFACTURER,
                                    null,
                                    Collections.singletonList(myRedirectUriForExternalHubService));

                            isServiceVerified = Boolean.TRUE.equals(service.isTrusted());
                        } catch (ForbiddenException e) {
                            // The external Hub refused an anonymous registration; the error lets
                            // the user retry with a login and password.
                            throw new AdminConsoleException(ErrorMessage.COULD_NOT_CREATE_SERVICE_IN_EXTERNAL_HUB_ANONYMOUSLY, e);
                        }
                    }
                    // Id, secret and trusted flag are written together in one holder update, so
                    // the condition at the loop's entry sees either none or all of them.
                    setMigrationServiceInfo(serviceId, serviceSecret, isServiceVerified);
                    serviceCreated = true;
                }
            }
        }
        return getMigration();
    }

    @Override
    @NotNull
    protected String validateExternalHubUrl(@NotNull String hubUrl) throws ExternalHubValidationException {
        // The parent performs the basic URL checks and returns the URL used for both the ID
        // comparison and the stored migration state.
        final String validHubUrl = super.validateExternalHubUrl(myHubUrl);
        // The raw input is passed along only so a rejection can report what the user typed.
        checkIfExternalHubUrlPointsToAnotherHub(hubUrl, validHubUrl);
        return validHubUrl;
    }

    private void checkIfExternalHubUrlPointsToAnotherHub(@NotNull String hubUrl, String validHubUrl) throws ExternalHubValidationException {
        final HubSettings hubSettings = myMigrationServicesProvider.getAdminConsoleExtension().getHubSettings();
        final SettingClient settingsClientOfCurrentHub = getBundleHubClient(hubSettings).getHubClient().getAccountsClient().getSettingsClient();
        // Only the ID field of the "public" setting is requested; it identifies a Hub instance, so
        // equal IDs mean both clients reach the same Hub.
        final SettingsJSON currentPublicSettings = settingsClientOfCurrentHub.getSetting("public", new FieldPartial(Partial.PublicSettings.ID));

        final SettingClient settingsClientOfExternalHub = getHubClient(validHubUrl).getAccountsClient().getSettingsClient();
        final SettingsJSON externalPublicSettings = settingsClientOfExternalHub.getSetting("public", new FieldPartial(Partial.PublicSettings.ID));

        // The URL is rejected only when both IDs are present and equal; a missing current ID or
        // missing external settings lets the URL pass.
        if (currentPublicSettings != null && currentPublicSettings.getId() != null &&
                externalPublicSettings != null &&
                Objects.equals(currentPublicSettings.getId(), externalPublicSettings.getId())) {
            final ValidationResult validationResult = new ValidationResult();
            validationResult.addError(
                    ValidationResult.Error.INVALID_HUB_URL,
                    "hub-url",
                    String.format(
                            "This URL either points or is redirected to the internal Hub service that is currently used by %s. " +
                            "Enter the base URL of your external Hub service or update the settings for your proxy server.", myMigrationServicesProvider.getAdminConsoleExtension().getProductState().getProductName())
            );
            // The error is bound to the "hub-url" field and names the product, so the form can
            // show it beside the input.
            throw new ExternalHubValidationException(validationResult, hubUrl);
        }
    }

    @NotNull
    private IServiceClientFactory getServiceClientFactory(String externalHubToken) throws AdminConsoleException {
        assertExternalHubToken(externalHubToken);
        final IServiceClientFactory serviceClientFactory;
        if (getMigration().isServiceVerified()) {
            serviceClientFactory = new DefaultServiceClientFactory(getMigration().getExternalHubServiceId(), getMigration().getExternalHubServiceSecret());
        } else {
            serviceClientFactory = new IServiceClientFactory() {
                @Override
                public ServiceClient createServiceClient(@NotNull HubClient hubClient) {
                    return new ServiceClient(hubClient.getAccountsClient().getRootResource(), new OneTimeTokenHolder(AccessToken.decode(externalHubToken)));
                }
            };
        }
        return serviceClientFactory;
    }

    private void setMigrationServiceInfo(String serviceId, String serviceSecret, boolean isServiceVerified) throws AdminConsoleException {
        // The write goes through the holder's update call instead of mutating the object returned
        // by getMigration.
        updateMigrationState(new HubMigrationHolder.WriteMigration() {
            @Override
            public Void call(Migration migration) {
                migration.setExternalHubServiceId(serviceId);
                migration.setExternalHubServiceSecret(serviceSecret);
                migration.setIsServiceVerified(isServiceVerified);
                return null;
            }
        });
    }

    private String getHubToHubMigrationServiceName() {
        // The pattern gives day, abbreviated month, year, 24-hour time and time zone, so services
        // from separate runs get different names in the external Hub.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy HH:mm z");
        final String dateTime = dateFormat.format(new Date());
        // With the relink flag set the result reads "Migration Service (" followed by the
        // formatted time and ")"; without it the first word is "Export".
        return String.format("%s Service (%s)", (myRelinkAfterImportFlag) ? "Migration" : "Export", dateTime);
    }
}
