/*
 * Declares the admin-console operations for moving from the internal Hub to an external one:
 * inspecting, preparing, starting, polling, finishing and deleting a migration, plus reading the
 * current Hub settings, validating an external Hub URL and switching to it. Calls made after
 * preparation take an external Hub token, which HubManagerServiceImp hands to the matching action.
 */
package com.jetbrains.bundle.awc.service;

import com.jetbrains.bundle.awc.exceptions.AdminConsoleException;
import com.jetbrains.bundle.awc.model.ExternalHubInfo;
import com.jetbrains.bundle.awc.model.HubInfo;
import com.jetbrains.bundle.awc.model.MigrationInfo;
import com.jetbrains.bundle.awc.model.MigrationStatusInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HubManagerService {
  @Nullable
  MigrationInfo getMigrationInfo(@NotNull String awcToken) throws AdminConsoleException;

  @Nullable
  MigrationInfo prepareMigration(@NotNull String hubUrl,
                                 String redirectUriForExternalHubService,
                                 String userLogin,
                                 String userPassword,
                                 boolean relinkAfterImport) throws AdminConsoleException;

  /**
   * The confirmed flag and the referrer URL are passed to StartMigrationAction by the
   * implementation.
   */
  void startMigration(@Nullable String externalHubToken,
                      @NotNull String referrerUrl,
                      boolean confirmed) throws AdminConsoleException;

  MigrationStatusInfo getMigrationStatus(@Nullable String externalHubToken) throws AdminConsoleException;

  void finishMigration(@Nullable String externalHubToken) throws AdminConsoleException;

  void deleteMigration(@Nullable String externalHubToken) throws AdminConsoleException;

  HubInfo getHubInfo() throws AdminConsoleException;

  /**
   * Validation checks a target without switching; switchToHub performs the switch and takes the
   * same confirmation flag about not using the home URL.
   */
  ExternalHubInfo validate(@NotNull String url, boolean confirmedNotUsingHomeUrl) throws AdminConsoleException;

  void switchToHub(@Nullable String url, boolean confirmedNotUsingHomeUrl) throws AdminConsoleException;
}
