/*
 * Exposes XdDashboard's userDashboards collection as a read-only property reference typed as a
 * star-projected mutable query.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdDashboard
import kotlin.reflect.KProperty1
import kotlinx.dnq.query.XdMutableQuery

public val dashboardUserDashboards: KProperty1<XdDashboard, XdMutableQuery<*>> = XdDashboard::userDashboards
