package com.jetbrains.bundle.awc.service.impl.actions

import com.jetbrains.bundle.api.internal.awc.ext.model.migration.Migration
import com.jetbrains.bundle.api.internal.awc.ext.model.migration.MigrationStatusEnum
import com.jetbrains.bundle.awc.service.MigrationServicesProvider

/**
 * What the migration's start does once the external hub's licence check passes, done by a test (the check refuses every
 * hub: the licence library's stand-in verifies no key): the built-in hub goes read-only and the migration on to that
 * step, where the next start resumes with the backup and upload.
 */
fun startBehindLicenceCheck(provider: MigrationServicesProvider) {
    // The step is set first, so the next start takes the migration as already past STARTING.
    provider.hubMigrationHolder.write(object : HubMigrationHolder.WriteMigration() {
        override fun call(migration: Migration): Void? {
            migration.status.status = MigrationStatusEnum.SWITCH_TO_READ_ONLY_MODE
            return null
        }
    })
    // The built-in hub goes read-only here, which order 7 checks with a write that fails.
    StartMigrationAction(null, "", false, provider).setInternalHubReadOnlyMode(true)
}
