package jetbrains.youtrack.gaprest.db.util

import jetbrains.gap.resource.metadata.readOnlyDelegate
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.toXd

/** A REST entity over a value of a stored enumeration, shown by the value's name. */
abstract class EnumXdEntity : XdDatabaseEntity() {
    /**
     * The stored entity must be a value of an enumeration type, or the typed cast fails.
     */
    override val xdEntity: XdEnumEntity get() = entity.toXd()

    open val name: String by readOnlyDelegate { xdEntity.name }
}
