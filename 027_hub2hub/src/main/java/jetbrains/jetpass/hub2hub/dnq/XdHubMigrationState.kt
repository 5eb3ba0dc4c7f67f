/*
 * Defines a persisted enumeration of migration states, kept as entities of type
 * "JPHubMigrationState" in the store that SpringStoreContainer provides.
 */
package jetbrains.jetpass.hub2hub.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.enum_.XdEnumEntityType

class XdHubMigrationState(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdHubMigrationState>("JPHubMigrationState", SpringStoreContainer) {
        /**
         * Each enumField declares one constant named after its property, and the empty block sets
         * no extra fields.
         */
        val UPLOAD by enumField { }
        val EXTRACT by enumField { }
        val ANALYSE by enumField { }
        val RESOLVE by enumField { }
        val MERGE by enumField { }
        val FAILED by enumField { }
        val DONE by enumField { }
    }

    /**
     * String conversion yields only the constant's name, for example MERGE.
     */
    override fun toString(): String {
        return name
    }
}
