/*
 * Exposes XdBaseUserGroup's subGroups collection as a read-only property reference typed as a
 * star-projected mutable query.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import kotlin.reflect.KProperty1
import kotlinx.dnq.query.XdMutableQuery

public val baseGroupSubGroups: KProperty1<XdBaseUserGroup, XdMutableQuery<*>> = XdBaseUserGroup::subGroups
