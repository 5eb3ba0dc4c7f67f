package jetbrains.youtrack.reports.impl.agile.cumulative

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.TrackerStore
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.agile.TimeSeriesDataJson
import kotlinx.dnq.XdNaturalEntityType

/** Issues counted by column of a board day by day: each sample holds a count per column. */
class CumulativeFlowReportDataJson(var columnNames: List<String> = emptyList(), var columnColors: List<ColumnColor> = emptyList(),
                                   var samples: List<List<String>> = emptyList()) : TimeSeriesDataJson() {
    /** A column's colour, by its index among the field colours. */
    class ColumnColor(var index: Int = 0)
}

/** The cumulative flow of an agile board's columns; each kind says what board it is of. */
abstract class XdCumulativeFlowReport(entity: Entity) : XdReport<CumulativeFlowReportDataJson>(entity) {
    /**
     * The companion belongs to the abstract type, so a query through it covers every kind of
     * cumulative flow report.
     */
    companion object : XdNaturalEntityType<XdCumulativeFlowReport>(TrackerStore)

    /**
     * Samples hold their counts as strings, one per column, in the order of columnNames.
     */
    override val dataClass: Class<CumulativeFlowReportDataJson> get() = CumulativeFlowReportDataJson::class.java
}
