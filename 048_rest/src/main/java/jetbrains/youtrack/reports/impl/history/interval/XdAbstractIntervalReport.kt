package jetbrains.youtrack.reports.impl.history.interval

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.TrackerStore
import jetbrains.youtrack.reports.impl.XdReport
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdIntProp

/** Issues counted by how long something took them, in intervals of [IntervalReportDataJson.windowSize] days. */
class IntervalReportDataJson(var windowSize: Int = 1, var counts: List<Int> = emptyList())

/** The issues counted by the length of a time in their lives; each kind says which time it measures. */
abstract class XdAbstractIntervalReport(entity: Entity) : XdReport<IntervalReportDataJson>(entity) {
    companion object : XdNaturalEntityType<XdAbstractIntervalReport>(TrackerStore)

    /**
     * Reads 0 when it was never set. The data's own default is a window of 1 day.
     */
    var windowSize by xdIntProp()

    override val dataClass: Class<IntervalReportDataJson> get() = IntervalReportDataJson::class.java
}
