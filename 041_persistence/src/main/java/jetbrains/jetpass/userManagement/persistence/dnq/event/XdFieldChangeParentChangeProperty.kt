package jetbrains.jetpass.userManagement.persistence.dnq.event

import kotlinx.dnq.query.XdMutableQuery
import kotlin.reflect.KProperty1

// Opposite side of the field change's parent change link
internal val XdFieldChangeParentChangeProperty: KProperty1<XdAggregationChange, XdMutableQuery<XdFieldChange>> = XdAggregationChange::childChanges
