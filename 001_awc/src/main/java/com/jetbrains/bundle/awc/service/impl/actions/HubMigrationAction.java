/*
 * Base class for admin-console actions that drive a migration to an external Hub. Every action
 * shares one HubMigrationHolder through the services provider. Actions reporting isReadOnly() true
 * see a cloned migration, and any attempt by them to write, init or clear that state throws
 * IllegalStateException. Writes run as callbacks under the holder's write lock and are then
 * persisted. Clients for the external Hub use the stored service id and secret once the service is
 * verified; before that, the caller must pass a one-time access token, which
 * assertExternalHubToken enforces. Validation helpers record errors under the key constants and
 * raise them as ExternalHubValidationException.
 */
package com.jetbrains.bundle.awc.service.impl.actions;

import com.intellij.hub.auth.oauth2.consumer.OneTimeTokenHolder;
import com.intellij.hub.auth.oauth2.token.AccessToken;
import com.jetbrains.bundle.api.internal.awc.ext.AdminConsoleExtension;
import com.jetbrains.bundle.api.internal.awc.ext.model.HubSettings;
import com.jetbrains.bundle.api.internal.awc.ext.model.migration.Migration;
import com.jetbrains.bundle.api.internal.awc.ext.model.migration.MigrationInterface;
import com.jetbrains.bundle.api.internal.awc.ext.model.migration.MigrationStatusEnum;
import com.jetbrains.bundle.awc.exceptions.AdminConsoleException;
import com.jetbrains.bundle.awc.exceptions.ErrorMessage;
import com.jetbrains.bundle.awc.exceptions.ExternalHubNotAllowedMigrationException;
import com.jetbrains.bundle.awc.exceptions.ExternalHubValidationException;
import com.jetbrains.bundle.awc.exceptions.ObjectNotFoundException;
import com.jetbrains.bundle.awc.model.ExternalHubInfo;
import com.jetbrains.bundle.awc.model.MigrationStatusInfo;
import com.jetbrains.bundle.awc.service.MigrationServicesProvider;
import com.jetbrains.bundle.hub_client.util.BundleHubClient;
import com.jetbrains.bundle.hub_client.util.HubUtil;
import com.jetbrains.bundle.hub_client.util.validation.HubHomeUrlInfo;
import com.jetbrains.bundle.hub_client.util.validation.HubUrlValidator;
import com.jetbrains.bundle.hub_client.util.validation.IServiceClientFactory;
import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;

import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.client.accounts.ImportClient;
import jetbrains.jetpass.client.accounts.ServiceClient;
import jetbrains.jetpass.client.hub.HubClient;
import jetbrains.jetpass.rest.dto.BackupSettingsJSON;

import org.glassfish.jersey.client.RequestEntityProcessing;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HubMigrationAction<T> {
    /**
     * Setting id whose databaseReadonly flag setInternalHubReadOnlyMode toggles on the internal
     * Hub.
     */
    public final static String BACKUP_SETTING_ID = "backup";
    /**
     * Keys under which errors are recorded in a ValidationResult: the URL key by getHubClient and
     * validateExternalHubUrl, the home URL key by getAndValidateExternalHubHomeUrl, and the
     * license key by checkExternalHubAllowMigration.
     */
    public static final String HUB_URL_VALIDATION_RESULT_KEY = "hub-url";
    public static final String HUB_HOME_URL_VALIDATION_RESULT_KEY = "hub-home-url";
    public static final String HUB_LICENSE_VALIDATION_RESULT_KEY = "hub-license";

    @NotNull
    final MigrationServicesProvider myMigrationServicesProvider;

    /**
     * getClass() returns the runtime class, so log lines carry the concrete subclass name.
     */
    protected Logger LOG = LoggerFactory.getLogger(getClass());

    public HubMigrationAction(@NotNull MigrationServicesProvider migrationServicesProvider) {
        this.myMigrationServicesProvider = migrationServicesProvider;
    }

    /**
     * Actions are run through the provider's action executor, as getMigrationStatusInfo does with
     * GetStatusAction.
     */
    abstract T execute() throws AdminConsoleException;

    /**
     * Decides whether getMigration hands out a clone or the live object, and whether
     * updateMigrationState, initMigrationState and clearMigrationState throw.
     */
    abstract boolean isReadOnly();

    protected final void setMigrationStatus(@NotNull final MigrationStatusEnum statusEnum) throws AdminConsoleException {
        setMigrationStatusAndMessage(statusEnum, null);
    }

    /**
     * A null message leaves the previous status message in place rather than clearing it; the
     * change is applied under the holder's write lock and stored afterwards.
     */
    protected final void setMigrationStatusAndMessage(@NotNull final MigrationStatusEnum statusEnum, @Nullable final String message) throws AdminConsoleException {
        updateMigrationState(new HubMigrationHolder.WriteMigration() {
            @Override
            public Void call(Migration migration) throws AdminConsoleException {
                migration.getStatus().setStatus(statusEnum);
                if (message != null) {
                    migration.getStatus().setMessage(message);
                }
                return null;
            }
        });
    }

    /**
     * Throws ObjectNotFoundException when no migration exists. An unverified service needs a
     * token, and a null, empty or whitespace-only token counts as missing; a verified service
     * accepts any token, including null.
     */
    protected final void assertExternalHubToken(@Nullable String externalHubToken) throws AdminConsoleException {
        checkIfMigrationExists();
        MigrationInterface migration = getMigration();
        if (!migration.isServiceVerified() && (externalHubToken == null || externalHubToken.trim().isEmpty())) {
            throw new AdminConsoleException(ErrorMessage.ACCESS_TOKEN_IS_REQUIRED_FOR_NOT_VERIFIED_SERVICE,
                    migration.getExternalHubServiceId(), migration.getExternalHubUrl());
        }
    }

    protected final void checkIfMigrationExists() throws ObjectNotFoundException {
        if (!myMigrationServicesProvider.getHubMigrationHolder().exists()) {
            throw new ObjectNotFoundException("Migration", null);
        }
    }

    public void setInternalHubReadOnlyMode(boolean isReadOnly) {
        HubSettings hubSettings = myMigrationServicesProvider.getAdminConsoleExtension().getHubSettings();
        setInternalHubReadOnlyMode(isReadOnly, hubSettings);
    }

    public void setInternalHubReadOnlyMode(boolean isReadOnly, @NotNull HubSettings hubSettings) {
        // Throws when the Hub is not internal; no setting is sent in that case.
        if (!hubSettings.isInternal()) {
            throw new RuntimeException("Can not create backup of internal Hub, because it is disabled");
        }
        BackupSettingsJSON backupSettings = new BackupSettingsJSON();
        backupSettings.setDatabaseReadonly(isReadOnly);
        getBundleHubClient(hubSettings).getBundleHubAccountsClient().getSettingsClient()
                .updateSetting(BACKUP_SETTING_ID, backupSettings);
    }

    /**
     * The status action receives the same token and is run through the shared executor, not called
     * directly.
     */
    protected final MigrationStatusInfo getMigrationStatusInfo(final String externalHubToken) throws AdminConsoleException {
        GetStatusAction getStatusAction = new GetStatusAction(externalHubToken, myMigrationServicesProvider);
        return myMigrationServicesProvider.getHubActionExecutor().execute(getStatusAction);
    }

    @NotNull
    protected final ImportClient getImportClient(@Nullable final String externalHubToken) throws AdminConsoleException {
        assertExternalHubToken(externalHubToken);
        BaseAccountsClient externalHubAccountsClient = getExternalHubAccountsClient();
        // Import payloads are sent with chunked transfer encoding
        externalHubAccountsClient.getRootResource().property("jersey.config.client.request.entity.processing", RequestEntityProcessing.CHUNKED);
        // Verified: the import client of the accounts client built from service credentials.
        // Otherwise a new ImportClient on the same root resource, so it keeps the chunked
        // property, with the decoded token. By this point the token is non-blank because
        // assertExternalHubToken passed.
        return getMigration().isServiceVerified()
                ? externalHubAccountsClient.getImportClient()
                : new ImportClient(externalHubAccountsClient.getRootResource(),
                new OneTimeTokenHolder(com.intellij.hub.auth.oauth2.token.AccessToken.decode(externalHubToken)));
    }

    @NotNull
    protected final ServiceClient getServiceClient(@Nullable final String externalHubToken) throws AdminConsoleException {
        assertExternalHubToken(externalHubToken);
        // Same credential choice as getImportClient, but without the chunked property; the token
        // is known to be non-blank when it is decoded.
        return getMigration().isServiceVerified()
                ? getExternalHubAccountsClient().getServiceClient()
                : new ServiceClient(getExternalHubAccountsClient().getRootResource(),
                new OneTimeTokenHolder(AccessToken.decode(externalHubToken)));
    }

    @NotNull
    protected final BaseAccountsClient getExternalHubAccountsClient() throws AdminConsoleException {
        MigrationInterface migration = getMigration();
        // Verified services authenticate with id and secret; otherwise the no-argument accounts
        // client is returned, and callers add a token themselves.
        return migration.isServiceVerified()
                ? getHubClient(migration.getExternalHubUrl())
                .getAccountsClient(migration.getExternalHubServiceId(), migration.getExternalHubServiceSecret())
                : getHubClient(migration.getExternalHubUrl()).getAccountsClient();
    }

    @NotNull
    protected final HubClient getHubClient(@NotNull String hubUrl) throws ExternalHubValidationException {
        // Any failure from the provider, checked or unchecked, becomes an INVALID_HUB_URL error
        // under the URL key, with the original exception kept as the cause.
        try {
            return myMigrationServicesProvider.getHubClientProvider().getHubClient(hubUrl);
        } catch (Exception e) {
            ValidationResult validationResult = new ValidationResult();
            validationResult.addError(ValidationResult.Error.INVALID_HUB_URL, HUB_URL_VALIDATION_RESULT_KEY, e.getMessage());
            ExternalHubValidationException hubValidationException = new ExternalHubValidationException(validationResult, e, hubUrl);
            throw hubValidationException;
        }
    }

    /**
     * Best-effort cleanup: failures during removal are logged and never thrown. It returns early
     * when there is no migration or when the URL, service id or secret is missing.
     */
    protected final void removeServiceFromExternalHub(@Nullable String externalHubToken) {
        MigrationInterface migration = getMigration();
        if (migration == null) {
            LOG.debug("Migration does not exist, there is no service in External Hub to remove");
            return;
        }
        if (migration.getExternalHubUrl() == null || migration.getExternalHubServiceId() == null || migration.getExternalHubServiceSecret() == null) {
            // The secret itself is never logged, only whether it is set.
            LOG.debug(String.format("Migration does not contain enough data about service in External Hub [hubUrl=%s,serviceId=%s,secret%s]",
                    migration.getExternalHubUrl(), migration.getExternalHubServiceId(), (migration.getExternalHubServiceSecret() != null ? " is not null" : " is not set")));
            return;
        }
        try {
            // When an unverified service has no token, this throws AdminConsoleException and
            // control goes to the service-credentials fallback below.
            assertExternalHubToken(externalHubToken);
            BaseAccountsClient accountsClient;

            // Credential choice, in order: service id and secret if verified, else the decoded
            // token if one was given, else the no-argument client.
            if (migration.isServiceVerified()) {
                accountsClient = getHubClient(migration.getExternalHubUrl()).getAccountsClient(
                        migration.getExternalHubServiceId(), migration.getExternalHubServiceSecret());
            } else if (externalHubToken != null) {
                accountsClient = getHubClient(migration.getExternalHubUrl()).getAccountsClient(
                        new OneTimeTokenHolder(AccessToken.decode(externalHubToken)));
            } else {
                accountsClient = getHubClient(migration.getExternalHubUrl()).getAccountsClient();
            }

            // checkService may report null; null is treated the same as false, so no delete is
            // attempted.
            Boolean serviceExists = HubUtil.checkService(accountsClient).exists();
            if (serviceExists != null && serviceExists) {
                ServiceClient serviceClient = accountsClient.getServiceClient();
                serviceClient.deleteService(migration.getExternalHubServiceId());
            }
        } catch (AdminConsoleException e) {
            // Reached on a missing token, on an ExternalHubValidationException from getHubClient,
            // or on any other AdminConsoleException. The retry deletes without first checking that
            // the service exists.
            LOG.debug(String.format("Failed to remove temporary service %s from external Hub %s", migration.getExternalHubServiceId(), migration.getExternalHubUrl()), e);
            // Fall back to the service's own credentials
            try {
                ServiceClient serviceClient = getHubClient(migration.getExternalHubUrl()).getAccountsClient(
                        migration.getExternalHubServiceId(), migration.getExternalHubServiceSecret())
                        .getServiceClient();
                serviceClient.deleteService(migration.getExternalHubServiceId());
            } catch (Exception e1) {
                // The exception e1 is not attached, so only this message is logged.
                LOG.warn(String.format("Failed to remove temporary service %s from external Hub %s with help of service credentials (without authorization token)"
                        , migration.getExternalHubServiceId(), migration.getExternalHubUrl()));
            }
        } catch (Exception e) {
            // Exceptions of any other type get no retry; they are logged as a warning, without the
            // stack trace.
            LOG.warn(String.format("Failed to remove temporary service %s from external Hub %s", migration.getExternalHubServiceId(), migration.getExternalHubUrl()));
        }

    }

    /**
     * Read-only actions get a clone taken under the read lock, so changes to it never reach the
     * holder. Other actions get the live object. Either result is null when no migration exists.
     */
    protected final MigrationInterface getMigration() {
        if (isReadOnly()) {
            return myMigrationServicesProvider.getHubMigrationHolder().getMigrationCopy();
        }
        return myMigrationServicesProvider.getHubMigrationHolder().getMigration();
    }

    /**
     * The callback runs under the holder's write lock and the migration is stored after it;
     * read-only actions are rejected before the lock is taken.
     */
    protected final void updateMigrationState(HubMigrationHolder.WriteMigration updateMigration) throws AdminConsoleException {
        if (isReadOnly()) {
            throw new IllegalStateException("Read only action can not update migration state");
        }
        myMigrationServicesProvider.getHubMigrationHolder().write(updateMigration);
    }

    /**
     * Allowed for read-only actions too. The callback receives the live migration under the read
     * lock, so it should not modify it.
     */
    protected final <K> K readMigrationState(HubMigrationHolder.ReadMigration<K> readMigration) throws AdminConsoleException {
        return myMigrationServicesProvider.getHubMigrationHolder().read(readMigration);
    }

    /**
     * Creates the migration if absent, otherwise updates the existing one in place; the holder
     * does not store it at this point.
     */
    protected final void initMigrationState(@NotNull String hubUrl, boolean relinkAfterImport) throws AdminConsoleException {
        if (isReadOnly()) {
            throw new IllegalStateException("Read only action can not update migration state");
        }
        myMigrationServicesProvider.getHubMigrationHolder().initMigrationState(hubUrl, relinkAfterImport);
    }

    /**
     * Clears the in-memory migration and deletes the stored one, passing false for the backup
     * flag.
     */
    protected final void clearMigrationState() throws AdminConsoleException {
        if (isReadOnly()) {
            throw new IllegalStateException("Read only action can not update migration state");
        }
        myMigrationServicesProvider.getHubMigrationHolder().clearMigrationState();
    }

    protected final AdminConsoleExtension getAdminConsoleExtension() {
        return myMigrationServicesProvider.getHubMigrationHolder().getAdminConsoleExtension();
    }

    @NotNull
    protected final BundleHubClient getBundleHubClient(@NotNull HubSettings hubSettings) {
        // Builds the client from the internal URL, service id, secret and internal flag in the
        // given settings, using the provider's Hub client provider.
        return BundleHubClient.getBundleHubClient(
                hubSettings.getInternalUrl(),
                hubSettings.getServiceId(),
                hubSettings.getServiceSecret(),
                hubSettings.isInternal(),
                myMigrationServicesProvider.getHubClientProvider()
        );
    }

    @NotNull
    protected String validateExternalHubUrl(@NotNull String hubUrl) throws ExternalHubValidationException {
        HubUrlValidator validator = myMigrationServicesProvider.getHubUrlValidator();
        ValidationResult validationResult = new ValidationResult();
        // Returns the URL produced by the validator rather than the input, and throws if any error
        // was recorded.
        String resultHubUrl = validator.validate(hubUrl, validationResult, HUB_URL_VALIDATION_RESULT_KEY, true);
        if (validationResult.hasErrors()) {
            throw new ExternalHubValidationException(validationResult, hubUrl);
        }
        return resultHubUrl;
    }

    @NotNull
    public ExternalHubInfo getAndValidateExternalHubHomeUrl(
            @NotNull String hubUrl,
            @NotNull IServiceClientFactory serviceClientFactory,
            String serviceId
    ) throws AdminConsoleException {
        HubUrlValidator validator = myMigrationServicesProvider.getHubUrlValidator();
        ValidationResult validationResult = new ValidationResult();
        HubClient hubClient = getHubClient(hubUrl);

        // Errors are recorded under the home URL key. The result combines the availability flag,
        // the URL as given and the discovered home URL.
        HubHomeUrlInfo info = validator.getHubHomeUrlInfo(hubClient, serviceId, serviceClientFactory, validationResult, HUB_HOME_URL_VALIDATION_RESULT_KEY);
        if (validationResult.hasErrors()) {
            throw new ExternalHubValidationException(validationResult, hubUrl);
        }
        return new ExternalHubInfo(info.isHubHomeUrlIsAvailable(), hubUrl, info.getHubHomeUrl());
    }

    public void checkExternalHubAllowMigration(
            @NotNull String hubUrl,
            @NotNull IServiceClientFactory serviceClientFactory
    ) throws AdminConsoleException {

        HubUrlValidator validator = myMigrationServicesProvider.getHubUrlValidator();
        ValidationResult validationResult = new ValidationResult();

        HubClient hubClient = getHubClient(hubUrl);
        ServiceClient serviceClient = serviceClientFactory.createServiceClient(hubClient);
        // Only the license is checked here. On any error the validation details are dropped, and
        // the thrown exception carries just the Hub URL.
        validator.validateLicense(hubClient, serviceClient, validationResult, HUB_LICENSE_VALIDATION_RESULT_KEY);

        if (validationResult.hasErrors()) {
            throw new ExternalHubNotAllowedMigrationException(hubUrl);
        }
    }


}
