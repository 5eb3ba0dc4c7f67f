package jetbrains.youtrack.persistent.security

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.TrackerStore
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1

/** A role granted to a user or a group, in the listed projects, or everywhere when none is listed. */
class XdUserRole(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUserRole>(TrackerStore)

    /**
     * CASCADE: deleting the role deletes every grant of it.
     */
    var role: XdRole by xdLink1(XdRole, onTargetDelete = OnDeletePolicy.CASCADE)
    /**
     * CLEAR: deleting the last listed project empties the list, and isGlobal then reads true.
     */
    val projects by xdLink0_N(XdProject, onTargetDelete = OnDeletePolicy.CLEAR)

    val isGlobal: Boolean get() = projects.isEmpty()
}
