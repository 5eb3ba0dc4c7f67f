/*
 * Serves as a no-argument factory for a many-children-to-multi-parent link from a field change to
 * aggregation changes. The opposite side is the aggregation change's mutable query of child
 * changes. The caller supplies it together with the database property name, and each invoke builds
 * a new link object.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.event

import kotlinx.dnq.link.XdManyChildrenToMultiParentLink
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.util.entityType
import kotlin.reflect.KProperty1

class XdFieldChangeAggregationLinkProvider(
    private val oppositeLink: KProperty1<XdAggregationChange, XdMutableQuery<XdFieldChange>>,
    private val dbPropertyName: String
) : () -> XdManyChildrenToMultiParentLink<XdFieldChange, XdAggregationChange> {
    override fun invoke(): XdManyChildrenToMultiParentLink<XdFieldChange, XdAggregationChange> {
        return XdManyChildrenToMultiParentLink(
            XdAggregationChange::class.entityType,
            oppositeLink,
            dbPropertyName
        )
    }
}
