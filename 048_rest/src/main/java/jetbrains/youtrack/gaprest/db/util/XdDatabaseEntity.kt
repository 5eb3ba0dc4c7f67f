package jetbrains.youtrack.gaprest.db.util

import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

/** A REST entity over a typed stored entity. */
abstract class XdDatabaseEntity : DatabaseEntity() {
    /**
     * Read through the stored entity on each access; subclasses narrow the type.
     */
    open val xdEntity: XdEntity get() = entity.toXd()

    /** Deletes the typed entity, with its own rules on deletion. */
    override fun delete() {
        xdEntity.delete()
    }
}
