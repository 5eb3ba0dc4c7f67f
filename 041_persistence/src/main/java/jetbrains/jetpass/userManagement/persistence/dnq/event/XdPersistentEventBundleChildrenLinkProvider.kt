/*
 * Builds a kotlinx.dnq parent-to-many-children link from a persistent event bundle to its events,
 * returning a new link on each invoke.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.event

import kotlinx.dnq.link.XdParentToManyChildrenLink
import kotlinx.dnq.util.entityType
import kotlin.reflect.KProperty1

class XdPersistentEventBundleChildrenLinkProvider(
    private val oppositeLink: KProperty1<XdEvent, XdPersistentEventBundle?>,
    private val dbPropertyName: String
) : () -> XdParentToManyChildrenLink<XdPersistentEventBundle, XdEvent> {
    override fun invoke(): XdParentToManyChildrenLink<XdPersistentEventBundle, XdEvent> {
        // Unlike the two field-change providers, this passes true as the last argument.
        return XdParentToManyChildrenLink(XdEvent::class.entityType, oppositeLink, dbPropertyName, true)
    }
}
