/*
 * Serves as a no-argument factory for a many-children-to-multi-parent link from a field change to
 * events. The opposite side is each event's mutable query of changes, passed in with the database
 * property name.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.event

import kotlinx.dnq.link.XdManyChildrenToMultiParentLink
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.util.entityType
import kotlin.reflect.KProperty1

class XdFieldChangeEventLinkProvider(
    private val oppositeLink: KProperty1<XdEvent, XdMutableQuery<XdFieldChange>>,
    private val dbPropertyName: String
) : () -> XdManyChildrenToMultiParentLink<XdFieldChange, XdEvent> {
    override fun invoke(): XdManyChildrenToMultiParentLink<XdFieldChange, XdEvent> {
        return XdManyChildrenToMultiParentLink(XdEvent::class.entityType, oppositeLink, dbPropertyName)
    }
}
