/*
 * Records one grant on one dashboard to one holder. The permission is a required string that is
 * not checked here.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.link.OnDeletePolicy.CASCADE
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp

/** Who (a user, group or team) may read or update a dashboard. */
class XdDashboardPermission(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdDashboardPermission>("JPDashboardPermission")

    var dashboard: XdDashboard by xdParent(XdDashboard::permissions)
    /**
     * Deleting the holder deletes the grant, so no grant is left without its holder.
     */
    var holder: XdAuthorityHolder by xdLink1(XdAuthorityHolder, onTargetDelete = CASCADE)
    var permission by xdRequiredStringProp()
}
