package jetbrains.youtrack.reports.impl.distribution.transition

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.TrackerStore
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.distribution.ColumnsDataJson
import kotlinx.dnq.XdNaturalEntityType

/** The issues counted by the changes of a field's value; each kind of change says which it counts. */
abstract class XdAbstractTransitionReport(entity: Entity) : XdReport<ColumnsDataJson>(entity) {
    companion object : XdNaturalEntityType<XdAbstractTransitionReport>(TrackerStore)

    /**
     * Shares ColumnsDataJson with the flat distribution, so results have the same shape: named
     * columns, each with an issue count.
     */
    override val dataClass: Class<ColumnsDataJson> get() = ColumnsDataJson::class.java
}
