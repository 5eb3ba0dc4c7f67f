/*
 * Moves the built-in Hub's data to an external Hub as a resumable sequence of persisted steps:
 * switch the internal Hub to read-only, back it up, then upload the backup as an import on the
 * external Hub. execute reads the stored migration status and runs a step only when the status
 * shows it is due, so a later call after a partial run picks up from the recorded step. Each step
 * records its new status before doing its work. When the read-only, backup or upload step fails,
 * rollbackReadOnlyMode turns read-only off and records a failure status. The backup step triggers
 * a backup, polls the backup setting until it finishes, and diffs the saved-backup list against a
 * snapshot taken beforehand to find the new file.
 */
package com.jetbrains.bundle.awc.service.impl.actions;

import com.jetbrains.bundle.api.internal.awc.ext.AdminConsoleExtension;
import com.jetbrains.bundle.api.internal.awc.ext.model.HubSettings;
import com.jetbrains.bundle.api.internal.awc.ext.model.migration.Migration;
import com.jetbrains.bundle.api.internal.awc.ext.model.migration.MigrationStatus;
import com.jetbrains.bundle.api.internal.awc.ext.model.migration.MigrationStatusEnum;
import com.jetbrains.bundle.awc.exceptions.AdminConsoleException;
import com.jetbrains.bundle.awc.exceptions.ErrorMessage;
import com.jetbrains.bundle.awc.exceptions.ExternalHubIsTooOldException;
import com.jetbrains.bundle.awc.exceptions.ExternalHubValidationException;
import com.jetbrains.bundle.awc.exceptions.ExternalHubWrappedException;
import com.jetbrains.bundle.awc.exceptions.HubHomeUrlUnavailableException;
import com.jetbrains.bundle.awc.exceptions.ImportForbiddenException;
import com.jetbrains.bundle.awc.model.ExternalHubInfo;
import com.jetbrains.bundle.awc.service.MigrationServicesProvider;
import com.jetbrains.bundle.hub_client.util.BundleHubClient;
import com.jetbrains.bundle.hub_client.util.HubUtil;
import com.jetbrains.bundle.hub_client.util.validation.IServiceClientFactory;
import com.jetbrains.service.util.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;

import jetbrains.jetpass.client.FieldPartial;
import jetbrains.jetpass.client.accounts.ImportClient;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.client.accounts.ServiceClient;
import jetbrains.jetpass.client.hub.HubClient;
import jetbrains.jetpass.hub2hub.dto.ImportJSON;
import jetbrains.jetpass.rest.dto.BackupDataJSON;
import jetbrains.jetpass.rest.dto.BackupSettingsJSON;
import jetbrains.jetpass.rest.dto.ServiceJSON;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StartMigrationAction extends HubMigrationAction<Void> {
  /**
   * Orders backups by timestamp so Collections.max yields the newest; an entry with a null
   * timestamp ranks below the other.
   */
  private static Comparator<BackupData> BACKUP_DATA_COMPARATOR = new BackupDataJSONComparator();
  /**
   * Finds the first major.minor.patch run inside a reported version, e.g. "3.1.250-eap" gives
   * "3.1.250", so suffixes don't break Version parsing.
   */
  private static final Pattern HUB_VERSION_FORMAT = Pattern.compile("\\d+\\.\\d+\\.\\d+");

  /**
   * May be null only when the migration's service is already verified;
   * checkIfMigrationToExternalHubIsPossible rejects a null token otherwise.
   */
  private @Nullable final String myExternalHubToken;
  /**
   * Sent to the external Hub with the internal Hub URL when the import is created.
   */
  private @NotNull final String myReferrerUrl;
  private @NotNull final AdminConsoleExtension myAdminConsoleExtension;

  /**
   * When true, the migration proceeds even though the external Hub reports its home URL as
   * unavailable.
   */
  private boolean myHubUrlConfirmed;
  /**
   * Private lock used only for 100 ms timed waits while polling backup status; nothing notifies
   * it, so each wait runs its full time unless interrupted.
   */
  private final Object timedWaitMonitor = new Object();

  public StartMigrationAction(final @Nullable String externalHubToken,
                              @NotNull final String referrerUrl,
                              boolean hubUrlConfirmed,
                              @NotNull final MigrationServicesProvider migrationServicesProvider) {
    super(migrationServicesProvider);

    this.myExternalHubToken = externalHubToken;
    this.myReferrerUrl = referrerUrl;
    this.myAdminConsoleExtension = migrationServicesProvider.getAdminConsoleExtension();
    this.myHubUrlConfirmed = hubUrlConfirmed;
  }

  @Override
  boolean isReadOnly() {
    return false;
  }

  @Override
  Void execute() throws AdminConsoleException {
    // The token is checked before any migration state is written.
    assertExternalHubToken(myExternalHubToken);

    // A status is created as STARTING only if none is stored, so a resumed migration keeps its
    // recorded progress.
    initMigrationStatus();
    if (!getMigration().isActive()) setMigrationState();

    final HubSettings hubSettings = myAdminConsoleExtension.getHubSettings();

    // Step one: the external Hub is validated before the internal Hub is changed, so a failed
    // check throws without any rollback.
    if (getMigration().getStatus().getStatus().isLesserThan(MigrationStatusEnum.SWITCH_TO_READ_ONLY_MODE)) {
      checkIfMigrationToExternalHubIsPossible();
      try {
        // Recording the status first is what makes the next block run, here or on a later call.
        setMigrationStatus(MigrationStatusEnum.SWITCH_TO_READ_ONLY_MODE);
        setInternalHubReadOnlyMode(true, hubSettings);
      } catch (Throwable e) {
        rollbackReadOnlyMode(hubSettings, extractStatus(e, MigrationStatusEnum.SWITCH_TO_READ_ONLY_MODE_FAILED), e);
        throw new AdminConsoleException("Could not switch Hub to read only mode", e);
      }
    }
    // Step two runs when the status is exactly SWITCH_TO_READ_ONLY_MODE, which includes right
    // after step one.
    if (getMigration().getStatus().getStatus() == MigrationStatusEnum.SWITCH_TO_READ_ONLY_MODE) {
      try {
        // The external Hub's version is read first and handed to the internal Hub's backup call.
        String externalHubVersion = getExternalHubVersion();
        setMigrationStatus(MigrationStatusEnum.BACKUP);
        final File file = createInternalHubBackup(hubSettings, externalHubVersion);
        // The absolute path is persisted so step three can reopen the file from stored state, even
        // on a later call.
        setMigrationBackupFilePath(file);
      } catch (Throwable e) {
        rollbackReadOnlyMode(hubSettings, extractStatus(e, MigrationStatusEnum.BACKUP_FAILED), e);
        throw new AdminConsoleException("Could not make back up of internal Hub", e);
      }
    }

    // Step three: upload the backup file named in the stored migration.
    if (getMigration().getStatus().getStatus() == MigrationStatusEnum.BACKUP) {
      try {
        setMigrationStatus(MigrationStatusEnum.UPLOAD);
        final ImportJSON importJSON = upload(myExternalHubToken, new File(getMigration().getBackupFilePath()), hubSettings);
        // The import id is stored on the migration; removeBackedUpMigrations uses such ids from
        // backed-up migrations to delete their imports.
        setMigrationId(importJSON);
      } catch (Throwable e) {
        rollbackReadOnlyMode(hubSettings, extractStatus(e, MigrationStatusEnum.UPLOAD_FAILED), e);
        // Unlike the earlier steps, the original exception is rethrown unwrapped.
        throw e;
      }
    }

    return null;
  }

  /**
   * Checks that the external Hub allows migration and is not older than the internal Hub, then
   * resolves and stores its home URL once.
   */
  private void checkIfMigrationToExternalHubIsPossible() throws AdminConsoleException {
    // Adapts getServiceClient, which throws a checked AdminConsoleException, to the factory
    // interface by wrapping it in RuntimeException; the hubClient argument is ignored and the
    // client is always built from the external token.
    final IServiceClientFactory serviceClientFactory = new IServiceClientFactory() {
      @Override
      public ServiceClient createServiceClient(@NotNull final HubClient hubClient) {
        try {
          return getServiceClient(myExternalHubToken);
        } catch (AdminConsoleException e) {
          throw new RuntimeException(e);
        }
      }
    };

    checkExternalHubAllowMigration(getMigration().getExternalHubUrl(), serviceClientFactory);
    checkTargetHubVersion(getMigration().getExternalHubUrl(), serviceClientFactory);

    // Skipped when an earlier run already stored the home URL.
    if (getMigration().getExternalHubHomeUrl() == null) {
      if (myExternalHubToken == null && !getMigration().isServiceVerified()) {
        throw new AdminConsoleException(ErrorMessage.UNEXPECTED, "Hub token or verified service is required!");
      }

      final ExternalHubInfo info = getAndValidateExternalHubHomeUrl(
        getMigration().getExternalHubUrl(),
        serviceClientFactory,
        getMigration().getExternalHubServiceId()
      );
      // An unavailable home URL stops the migration unless the caller confirmed; the exception
      // carries the URL.
      if (!info.isHubHomeUrlAvailable() && !myHubUrlConfirmed) {
        throw new HubHomeUrlUnavailableException(info.getHubHomeUrl());
      }
      setMigrationHubHomeUrlInfo(info.getHubHomeUrl(), info.isHubHomeUrlAvailable());
    }
  }

  @NotNull
  private MigrationStatusEnum extractStatus(Throwable e, MigrationStatusEnum defaultErrorStatus) {
    MigrationStatusEnum status = defaultErrorStatus;
    if (e.getCause() instanceof ProcessingException) {
      final ProcessingException exception = (ProcessingException)e.getCause();
      if (exception.getCause() instanceof OutOfMemoryError) {
        status = MigrationStatusEnum.OOM_FAILED;
      }
    }
    return status;
  }

  /**
   * The finally block records the failure status even when turning read-only off fails. The
   * message is taken from e's cause only if that cause is a RuntimeException, e.g. the
   * WebApplicationException inside an ImportForbiddenException; otherwise it is null.
   */
  private void rollbackReadOnlyMode(@NotNull HubSettings hubSettings, @NotNull MigrationStatusEnum status, @Nullable Throwable e) throws AdminConsoleException {
    try {
      setInternalHubReadOnlyMode(false, hubSettings);
    } catch (Throwable t) {
      LOG.debug("Cannot switch to ReadOnly mode", t);
      return;
    } finally {
      String message = null;
      if (e != null && e.getCause() instanceof RuntimeException) {
        message = e.getCause().getMessage();
      }
      setMigrationStatusAndMessage(status, message);
    }
  }


  /**
   * Writes through updateMigrationState so the id lands in the shared persisted migration.
   */
  private void setMigrationId(final ImportJSON importJSON) throws AdminConsoleException {
    updateMigrationState(new HubMigrationHolder.WriteMigration() {
      @Override
      public Void call(final Migration migration) throws AdminConsoleException {
        migration.setExternalHubMigrationId(importJSON.getId());
        return null;
      }
    });
  }

  private void setMigrationBackupFilePath(final File file) throws AdminConsoleException {
    updateMigrationState(new HubMigrationHolder.WriteMigration() {
      @Override
      public Void call(final Migration migration) throws AdminConsoleException {
        migration.setBackupFilePath(file.getAbsolutePath());
        return null;
      }
    });
  }

  /**
   * Only fills a missing status; an existing one is left untouched.
   */
  private void initMigrationStatus() throws AdminConsoleException {
    updateMigrationState(new HubMigrationHolder.WriteMigration() {
      public Void call(final Migration migration) throws AdminConsoleException {
        if (migration.getStatus() == null) {
          MigrationStatus migrationStatus = new MigrationStatus();
          migrationStatus.setStatus(MigrationStatusEnum.STARTING);
          migration.setStatus(migrationStatus);
        }
        return null;
      }
    });
  }

  /**
   * Marks the migration active; execute calls this only when it is not active yet.
   */
  private void setMigrationState() throws AdminConsoleException {
    updateMigrationState(new HubMigrationHolder.WriteMigration() {
      public Void call(final Migration migration) throws AdminConsoleException {
        migration.setIsActive(true);
        return null;
      }
    });
  }


  /**
   * When the home URL is available it also replaces the external Hub URL, so later version lookups
   * and error messages use the home URL.
   */
  private void setMigrationHubHomeUrlInfo(final String hubHomeUrl, final boolean hubHomeUrlAvailable) throws AdminConsoleException {
    updateMigrationState(new HubMigrationHolder.WriteMigration() {
      @Override
      public Void call(final Migration migration) {
        migration.setExternalHubHomeUrl(hubHomeUrl);
        migration.setExternalHubHubHomeUrlAvailable(hubHomeUrlAvailable);
        if (hubHomeUrlAvailable) migration.setExternalHubUrl(hubHomeUrl);
        return null;
      }
    });
  }

  private ImportJSON upload(final @Nullable String externalHubToken,
                            final @NotNull File backupFile,
                            final @NotNull HubSettings hubSettings) throws AdminConsoleException {
    return upload(externalHubToken, backupFile, hubSettings, true);
  }

  /**
   * The flag makes the retry happen at most once: the recursive call passes false, so a second 409
   * becomes an ExternalHubWrappedException. A 403 maps to ImportForbiddenException, and other
   * failures, such as a missing backup file, are wrapped as ExternalHubWrappedException.
   */
  private ImportJSON upload(final @Nullable String externalHubToken,
                            final @NotNull File backupFile,
                            final @NotNull HubSettings hubSettings,
                            boolean tryToCleanupConflictingMigrations) throws AdminConsoleException {
    final ImportClient importClient = getImportClient(externalHubToken);
    try {
      final InputStream is = new FileInputStream(backupFile);
      return importClient.createImport(hubSettings.getUrl(), myReferrerUrl, is, null);
    } catch (final WebApplicationException e) {
      // On a conflict, remove imports left by earlier migrations and retry once
      if (tryToCleanupConflictingMigrations && e.getResponse().getStatus() == 409) {
        removeBackedUpMigrations(importClient);
        return upload(externalHubToken, backupFile, hubSettings, false);
      } else if (e.getResponse().getStatus() == 403) {
        throw new ImportForbiddenException(getMigration().getExternalHubUrl(), e);
      } else {
        throw new ExternalHubWrappedException(getMigration().getExternalHubUrl(), e);
      }
    } catch (Exception e) {
      throw new ExternalHubWrappedException(getMigration().getExternalHubUrl(), e);
    }
  }

  /**
   * Best effort: migrations without an import id are skipped, and a failed delete is logged and
   * does not stop the loop.
   */
  private void removeBackedUpMigrations(final ImportClient importClient) {
    final Collection<Migration> backedUpMigrations = getAdminConsoleExtension().getBackedUpMigrations();
    for (Migration backedUpMigration : backedUpMigrations) {
      if (backedUpMigration.getExternalHubMigrationId() != null) {
        try {
          importClient.deleteImport(backedUpMigration.getExternalHubMigrationId());
        } catch (Exception ignored) {
          LOG.debug(String.format("Failed to delete import with id %s from Hub %s", backedUpMigration.getExternalHubMigrationId(), getMigration().getExternalHubUrl()), ignored);
        }
      }
    }
  }

  /**
   * Requires the Hub to be internal. Existing backups are snapshotted before the backup is
   * triggered, so only entries that appear afterwards count. Example: before {a@1, b@2}, after
   * {a@1, b@2, c@3} gives c. Returns c's path in the Hub's backup folder.
   */
  private File createInternalHubBackup(final @NotNull HubSettings hubSettings, @Nullable final String externalHubVersion) {
    if (!hubSettings.isInternal()) {
      throw new RuntimeException("Can not create backup of internal Hub, because it is disabled");
    }
    final BundleHubClient bundleHubClient = getBundleHubClient(hubSettings);
    final Path backupDirectoryPath = getHubBackupDirectory(bundleHubClient);

    final List<BackupData> existingBackups = loadBackups(bundleHubClient);

    bundleHubClient.getBundleHubAccountsClient().getSettingsClient().backupData(externalHubVersion, null);

    BackupSettingsJSON backupStatusJSON = null;
    // The first pass loads status without waiting, and later passes wait 100 ms.
    // isBackupInProgress throws if the status is missing, which ends the loop with an exception.
    while (backupStatusJSON == null || isBackupInProgress(backupStatusJSON)) {
      if (backupStatusJSON != null) {
        try {
          synchronized (timedWaitMonitor) {
            timedWaitMonitor.wait(100);
          }
        } catch (InterruptedException e) {
          throw new RuntimeException("Interrupted while waiting for backup ready", e);
        }
      }
      backupStatusJSON = loadBackupSettingJSON(bundleHubClient);
    }

    String backupName = null;
    // A finished backup may not be listed yet, so the list is checked up to three times, with a
    // 100 ms wait and a status reload before the second and third checks.
    for (int attemptsCounter = 0; backupName == null && attemptsCounter < 3; attemptsCounter++) {
      if (attemptsCounter > 0) {
        try {
          synchronized (timedWaitMonitor) {
            timedWaitMonitor.wait(100);
          }
        } catch (InterruptedException e) {
          throw new RuntimeException("Interrupted while waiting for backup ready", e);
        }
        backupStatusJSON = loadBackupSettingJSON(bundleHubClient);
      }

      if (!isBackupInProgress(backupStatusJSON)) {
        final List<BackupData> reloadedBackups = loadBackups(bundleHubClient);
        // Relies on BackupData.equals matching by name and timestamp.
        reloadedBackups.removeAll(existingBackups);
        if (!reloadedBackups.isEmpty()) {
          final BackupData latestBackUp = Collections.max(reloadedBackups, BACKUP_DATA_COMPARATOR);
          backupName = latestBackUp.backupDataJSON.getName();
        }
      }
    }

    // Reached when no new entry appeared in three checks.
    if (backupName == null) throw new RuntimeException("Backup was not created, please see logs of built-in Hub service for more details");

    return backupDirectoryPath.resolve(backupName).toFile();
  }

  /**
   * Requests only the in-progress flag and each saved backup's name and timestamp.
   */
  private BackupSettingsJSON loadBackupSettingJSON(final BundleHubClient bundleHubClient) {
    return (BackupSettingsJSON)bundleHubClient.getBundleHubAccountsClient().getSettingsClient().getSetting(
      "backup",
      new FieldPartial(
        Partial.BackupSettings.STATUS(
          Partial.BackupStatus.IN_PROGRESS,
          Partial.BackupStatus.SAVED_DATA(
            Partial.BackupData.NAME,
            Partial.BackupData.TIMESTAMP
          )
        )
      )
    );
  }

  /**
   * A missing flag counts as an error, not as finished.
   */
  private static boolean isBackupInProgress(final BackupSettingsJSON backupSettingsJSON) {
    if (backupSettingsJSON == null || backupSettingsJSON.getStatus() == null || backupSettingsJSON.getStatus().isInProgress() == null) {
      throw new RuntimeException("Can not get status of backing up");
    }
    return Boolean.TRUE.equals(backupSettingsJSON.getStatus().isInProgress());
  }

  /**
   * A missing status or saved list gives an empty list, and null entries are dropped; an empty
   * snapshot makes every later listed backup count as new.
   */
  private List<BackupData> loadBackups(final BundleHubClient bundleHubClient) {
    final List<BackupData> existingBackups = new ArrayList<>();
    final BackupSettingsJSON existingBackupsSettings = loadBackupSettingJSON(bundleHubClient);

    if (existingBackupsSettings != null && existingBackupsSettings.getStatus() != null && existingBackupsSettings.getStatus().getSavedData() != null) {
      final Iterable<BackupDataJSON> savedDataIterable = existingBackupsSettings.getStatus().getSavedData();
      if (savedDataIterable != null && savedDataIterable.iterator() != null) {
        for (BackupDataJSON backupDataJSON : savedDataIterable) {
          if (backupDataJSON != null) existingBackups.add(new BackupData(backupDataJSON));
        }
      }
    }
    return existingBackups;
  }

  /**
   * The folder comes from the internal Hub's own backup setting, and the backup name is resolved
   * against it.
   */
  private @NotNull Path getHubBackupDirectory(final @NotNull BundleHubClient bundleHubClient) {
    final BackupSettingsJSON backupSettings = (BackupSettingsJSON)bundleHubClient.getBundleHubAccountsClient().getSettingsClient().getSetting(
      "backup",
      new FieldPartial(Partial.BackupSettings.BACKUP_FOLDER)
    );

    if (backupSettings == null || backupSettings.getBackupFolder() == null) {
      throw new RuntimeException("can not get backup directory from Hub");
    }

    return Paths.get(backupSettings.getBackupFolder());
  }

  /**
   * Returns null if the service reports no version; the external Hub's service id is resolved via
   * HubUtil first.
   */
  private @Nullable String getExternalHubVersion() throws AdminConsoleException {
    final String hubServiceId = HubUtil.getHubServiceId(getHubClient(getMigration().getExternalHubUrl()));
    final ServiceJSON externalHubService = getServiceClient(myExternalHubToken).getService(
      hubServiceId,
      new FieldPartial(Partial.Service.VERSION));
    if (externalHubService == null) {
      throw new AdminConsoleException("External Hub doesn't return its version");
    }
    return externalHubService.getVersion();
  }

  /**
   * Throws only when both versions parse and the target is older, e.g. current 2.5.0, target
   * 2.4.9. If either version can't be parsed, the check is skipped.
   */
  private void checkTargetHubVersion(final @NotNull String hubUrl,
                                     final @NotNull IServiceClientFactory serviceClientFactory) throws ExternalHubValidationException, ExternalHubIsTooOldException {
    final HubSettings hubSettings = myMigrationServicesProvider.getAdminConsoleExtension().getHubSettings();
    final BundleHubClient bundleHubClient = getBundleHubClient(hubSettings);
    final String currentHubServiceId = bundleHubClient.getHubClient().getOAuthClient().getHubScope();
    final ServiceJSON currentHubService = bundleHubClient.getBundleHubAccountsClient().getServiceClient().getService(currentHubServiceId,
                                                                                                                    new FieldPartial(
                                                                                                                      Partial.Service.VERSION));
    final Version currentHubVersion = resolveHubServiceVersion(currentHubService);

    final HubClient hubClient = getHubClient(hubUrl);
    final ServiceClient serviceClient = serviceClientFactory.createServiceClient(hubClient);
    final String targetHubServiceId = hubClient.getOAuthClient().getHubScope();
    final ServiceJSON targetHubService = serviceClient.getService(targetHubServiceId,
                                                                  new FieldPartial(Partial.Service.VERSION));
    final Version targetHubVersion = resolveHubServiceVersion(targetHubService);
    if (currentHubVersion != null && targetHubVersion != null) {
      if (targetHubVersion.isLesser(currentHubVersion)) {
        throw new ExternalHubIsTooOldException(targetHubVersion.toString(), currentHubVersion.toString());
      }
    }
  }

  /**
   * Returns null for a null service, a null version or one without a dotted triple.
   */
  private @Nullable static Version resolveHubServiceVersion(final ServiceJSON hubService) {
    String hubVersion = hubService != null ? hubService.getVersion() : null;
    if (hubVersion != null) {
      final Matcher matcher = HUB_VERSION_FORMAT.matcher(hubVersion);
      if (matcher.find()) {
        return Version.parseVersion(matcher.group());
      }
    }
    return null;
  }


  private static class BackupDataJSONComparator implements Comparator<BackupData> {
    @Override
    public int compare(BackupData o1, BackupData o2) {
      if (o1 == null || o1.backupDataJSON.getTimestamp() == null) return -1;
      if (o2 == null || o2.backupDataJSON.getTimestamp() == null) return 1;
      return o1.backupDataJSON.getTimestamp().compareTo(o2.backupDataJSON.getTimestamp());
    }
  }

  /**
   * Wraps the DTO to give value equality on name and timestamp, with a matching hashCode, so list
   * difference works across separate loads.
   */
  private static class BackupData {
    private final @NotNull BackupDataJSON backupDataJSON;

    BackupData(final @NotNull BackupDataJSON backupDataJSON) {
      this.backupDataJSON = backupDataJSON;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof BackupData)) return false;

      final BackupData that = (BackupData)o;

      if (backupDataJSON.getName() != null ? !backupDataJSON.getName().equals(that.backupDataJSON.getName()) : that.backupDataJSON.getName() != null) {
        return false;
      }
      return backupDataJSON.getTimestamp() != null ? backupDataJSON.getTimestamp().equals(that.backupDataJSON.getTimestamp()) : that.backupDataJSON.getTimestamp() == null;

    }

    @Override
    public int hashCode() {
      int result = backupDataJSON.getName() != null ? backupDataJSON.getName().hashCode() : 0;
      result = 31 * result + (backupDataJSON.getTimestamp() != null ? backupDataJSON.getTimestamp().hashCode() : 0);
      return result;
    }
  }
}
