package jetbrains.charisma.persistent.security

import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.toXd

/** A group of users as the gap REST API shows it. */
open class UserGroup : XdDatabaseEntity() {
    var name: String? by string()

    /**
     * The stored group is wrapped anew at every read.
     */
    override val xdEntity: XdUserGroup get() = entity.toXd()
}
