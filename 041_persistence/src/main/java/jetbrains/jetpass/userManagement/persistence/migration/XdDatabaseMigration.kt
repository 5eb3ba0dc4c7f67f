/*
 * Stores one entity for each migration applied to this database, holding the migration's name and
 * the time it was recorded.
 */
package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdDateTimeProp
import kotlinx.dnq.xdRequiredStringProp
import org.joda.time.DateTime

/** A migration applied to this database, by its id. */
class XdDatabaseMigration(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdDatabaseMigration>("JPDatabaseMigration", SpringStoreContainer) {
        /**
         * Sets applied to the current time; name is unique, so recording the same name twice is
         * refused by the store's unique index check.
         */
        fun new(name: String): XdDatabaseMigration = new {
            this.name = name
            applied = DateTime.now()
        }
    }

    var name by xdRequiredStringProp(unique = true)
    var applied by xdDateTimeProp()
}
