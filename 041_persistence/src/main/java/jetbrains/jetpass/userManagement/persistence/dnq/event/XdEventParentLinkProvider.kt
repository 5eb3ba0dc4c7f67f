/*
 * Serves as a no-argument factory for the link from an event to the persistent event bundle that
 * owns it. The opposite side is the bundle's mutable query of events, and both it and the database
 * property name are supplied by the caller.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.event

import kotlinx.dnq.link.XdManyChildrenToParentLink
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.util.entityType
import kotlin.reflect.KProperty1

class XdEventParentLinkProvider(
    private val oppositeLink: KProperty1<XdPersistentEventBundle, XdMutableQuery<XdEvent>>,
    private val dbPropertyName: String
) : () -> XdManyChildrenToParentLink<XdEvent, XdPersistentEventBundle> {
    override fun invoke(): XdManyChildrenToParentLink<XdEvent, XdPersistentEventBundle> {
        return XdManyChildrenToParentLink(
            XdPersistentEventBundle::class.entityType,
            oppositeLink,
            dbPropertyName
        )
    }
}
