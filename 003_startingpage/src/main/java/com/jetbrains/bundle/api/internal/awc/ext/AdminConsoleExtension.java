package com.jetbrains.bundle.api.internal.awc.ext;

import com.jetbrains.bundle.api.internal.auth.AuthService;
import com.jetbrains.bundle.api.internal.awc.ext.model.HubSettings;
import com.jetbrains.bundle.api.internal.awc.ext.model.KeyStoreSettings;
import com.jetbrains.bundle.api.internal.awc.ext.model.ProductState;
import com.jetbrains.bundle.api.internal.awc.ext.model.migration.Migration;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the product gives the admin console: its hub, its state, its trust keystore, the hub it
 * uses, and a place to keep the state of a migration to another hub. It also checks the console's
 * token.
 */
public interface AdminConsoleExtension extends AuthService {
  /**
   * AdminConsole reads its settings here and makes the token if there is none; its getters need
   * this first.
   */
  void init();

  @NotNull
  HubSettings getHubSettings();

  /**
   * May be null, and callers must handle that.
   */
  @Nullable
  ProductState getProductState();

  @NotNull
  KeyStoreSettings getKeyStoreSettings();

  /**
   * The product uses the hub at the URL from now on.
   */
  void applyExternalHub(@NotNull String hubUrl);

  void switchToInternalHub();

  @Nullable
  Migration getMigration();

  /**
   * Null forgets the stored migration outright, where deleteMigration(true) would keep it among
   * the backed-up ones.
   */
  void storeMigration(@Nullable Migration migration);

  /**
   * Forgets the migration; with backup, it is kept among the backed-up ones.
   */
  void deleteMigration(boolean backup);

  /**
   * Empty, never null, when none were backed up.
   */
  @NotNull
  Collection<Migration> getBackedUpMigrations();
}
