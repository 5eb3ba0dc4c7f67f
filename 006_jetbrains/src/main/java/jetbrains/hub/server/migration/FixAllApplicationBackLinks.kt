/*
 * apply only calls DatabaseConstraints.fixAggregationBackLinks and adds no conditions of its own;
 * previousMigration holds the migration passed to the constructor.
 */
package jetbrains.hub.server.migration

import jetbrains.jetpass.hub2hub.conflicts.DatabaseConstraints
import jetbrains.jetpass.userManagement.persistence.migration.MigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl

class FixAllApplicationBackLinks(override var previousMigration: MigrationImpl) : PluggedMigrationImpl() {

    override fun apply() {
        DatabaseConstraints.fixAggregationBackLinks()
    }
}
