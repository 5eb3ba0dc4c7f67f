/*
 * Exposes XdHistoryUUID's history collection as a read-only property reference, with the query's
 * element type hidden by a star projection.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdHistoryUUID
import kotlin.reflect.KProperty1
import kotlinx.dnq.query.XdMutableQuery

public val aliasHistory: KProperty1<XdHistoryUUID, XdMutableQuery<*>> = XdHistoryUUID::history
