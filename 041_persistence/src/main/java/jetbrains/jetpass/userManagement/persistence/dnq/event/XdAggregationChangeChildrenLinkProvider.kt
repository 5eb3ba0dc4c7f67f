/*
 * Builds a kotlinx.dnq parent-to-many-children link from an aggregation change to its field
 * changes, using the given back-reference property and database property name; each invoke returns
 * a new link.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.event

import kotlinx.dnq.link.XdParentToManyChildrenLink
import kotlinx.dnq.util.entityType
import kotlin.reflect.KProperty1

class XdAggregationChangeChildrenLinkProvider(
    private val oppositeLink: KProperty1<XdFieldChange, XdAggregationChange?>,
    private val dbPropertyName: String
) : () -> XdParentToManyChildrenLink<XdAggregationChange, XdFieldChange> {
    override fun invoke(): XdParentToManyChildrenLink<XdAggregationChange, XdFieldChange> {
        // The last argument is false here, while the bundle-to-events provider passes true.
        return XdParentToManyChildrenLink(XdFieldChange::class.entityType, oppositeLink, dbPropertyName, false)
    }
}
