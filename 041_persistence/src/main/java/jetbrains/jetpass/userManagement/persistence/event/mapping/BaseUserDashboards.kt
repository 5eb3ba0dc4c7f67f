/*
 * Exposes XdBaseUser's dashboards collection as a read-only property reference typed as a
 * star-projected mutable query.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import kotlin.reflect.KProperty1
import kotlinx.dnq.query.XdMutableQuery

public val baseUserDashboards: KProperty1<XdBaseUser, XdMutableQuery<*>> = XdBaseUser::dashboards
