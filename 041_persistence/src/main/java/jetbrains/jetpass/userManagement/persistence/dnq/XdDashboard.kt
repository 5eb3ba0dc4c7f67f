/*
 * Defines a named dashboard with free-form layout data and an optional owner. It owns the per-user
 * entries that show it and the permissions that share it.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.link.OnDeletePolicy.CLEAR
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/** A dashboard: widgets laid out as the data says, shared with holders through permissions. */
class XdDashboard(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdDashboard>("JPDashboard")

    var name by xdRequiredStringProp(trimmed = true)
    var data by xdStringProp()
    /**
     * Deleting the owner only clears this link; the dashboard stays.
     */
    var owner: XdBaseUser? by xdLink0_1(XdBaseUser, onTargetDelete = CLEAR)
    /**
     * Child links: user entries and permissions are deleted with the dashboard.
     */
    val userDashboards: XdMutableQuery<XdUserDashboard> by xdChildren0_N(XdUserDashboard::reference)
    val permissions: XdMutableQuery<XdDashboardPermission> by xdChildren0_N(XdDashboardPermission::dashboard)

    override val presentation: String
        get() = name
}
