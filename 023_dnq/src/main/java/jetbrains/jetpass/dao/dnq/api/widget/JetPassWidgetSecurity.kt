/*
 * Lets everyone read widgets and leaves widget queries unfiltered, while creating, updating and
 * deleting all require the low-level permission.
 */
package jetbrains.jetpass.dao.dnq.api.widget

import jetbrains.jetpass.dao.dnq.api.security.Security
import jetbrains.jetpass.dao.dnq.api.security.hasPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdWidget
import kotlinx.dnq.query.XdQuery

class JetPassWidgetSecurity : Security<XdWidget> {
    /**
     * canDelete and canUpdate reuse this check, so one permission governs all widget writes.
     */
    fun canCreate(): Boolean = hasPermission("jetbrains.jetpass.low-level")
    override fun canRead(xd: XdWidget?, full: Boolean) = true

    override fun canDelete(xd: XdWidget?) = canCreate()

    override fun canUpdate(xd: XdWidget?) = canCreate()
    override fun filter(unsecured: XdQuery<XdWidget>) = unsecured
}
