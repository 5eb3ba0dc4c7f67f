package jetbrains.charisma.persistence.user

import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd

/** A user as the gap REST API shows it. */
open class User : XdDatabaseEntity() {
    var login: String? by string()

    /**
     * Read from the stored user at each call, not from this entity's own fields.
     */
    open val fullName: String get() = xdEntity.fullName

    /**
     * The stored entity is wrapped anew at every read.
     */
    override val xdEntity: XdUser get() = entity.toXd()
}
