/*
 * Builds a kotlinx.dnq parent-to-many-children link from an event to its field changes, using the
 * given back-reference property and database property name; each invoke creates a new link.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.event

import kotlinx.dnq.link.XdParentToManyChildrenLink
import kotlinx.dnq.util.entityType
import kotlin.reflect.KProperty1

class XdEventChildrenLinkProvider(
    private val oppositeLink: KProperty1<XdFieldChange, XdEvent?>,
    private val dbPropertyName: String
) : () -> XdParentToManyChildrenLink<XdEvent, XdFieldChange> {
    override fun invoke(): XdParentToManyChildrenLink<XdEvent, XdFieldChange> {
        return XdParentToManyChildrenLink(XdFieldChange::class.entityType, oppositeLink, dbPropertyName, false)
    }
}
