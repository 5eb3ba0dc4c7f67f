/*
 * Exposes XdAuthorityHolder's roles collection as a read-only property reference, with the query's
 * element type hidden by a star projection.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthorityHolder
import kotlin.reflect.KProperty1
import kotlinx.dnq.query.XdMutableQuery

public val authorityHolderRoles: KProperty1<XdAuthorityHolder, XdMutableQuery<*>> = XdAuthorityHolder::roles
