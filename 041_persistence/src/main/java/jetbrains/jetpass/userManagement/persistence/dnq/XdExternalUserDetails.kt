package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.link.OnDeletePolicy.CLEAR
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdLink0_N

/** Details from an outside system, which also tells the groups the user is in there. */
abstract class XdExternalUserDetails(entity: Entity) : XdBaseUserDetails(entity) {
    /**
     * Deleting a group only drops it from userGroups; deleting the details leaves the groups in
     * place.
     */
    companion object : XdUUIDObjectNaturalEntityType<XdExternalUserDetails>("JPExternalUserDetails")

    /** The hub groups that the outside system's groups map to. */
    val userGroups: XdMutableQuery<XdBaseUserGroup> by xdLink0_N(XdBaseUserGroup, onDelete = CLEAR, onTargetDelete = CLEAR)
}
