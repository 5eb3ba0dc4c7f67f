/*
 * Presents report data in XML. Each data bean is built from a report and its computed JSON data
 * and turns that data into elements and attributes, with values copied at construction. The
 * parameter beans carry each kind of report's settings as a parameters element.
 */
package jetbrains.youtrack.rest.reports

import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.distribution.ColumnsDataJson
import jetbrains.youtrack.reports.impl.distribution.matrix.MatrixReportDataJson
import jetbrains.youtrack.reports.impl.distribution.matrix.XdMatrixReport
import jetbrains.youtrack.reports.impl.elka.ElkaReportDataJson
import jetbrains.youtrack.reports.impl.history.interval.IntervalReportDataJson
import jetbrains.youtrack.reports.impl.history.interval.XdAbstractIntervalReport
import jetbrains.youtrack.reports.impl.time.simple.TimeReportDataView
import jetbrains.youtrack.reports.impl.time.simple.XdTimeReport

/** One column of a distribution: a value and the number of issues that have it. */
@XmlRootElement(name = "column")
@XmlType(name = "ColumnBean")
class ColumnBean(@XmlAttribute(name = "name") val name: String, @XmlAttribute(name = "size") val size: Int)

/**
 * A flat distribution: one column element per value, with the name and size copied from the
 * computed columns.
 */
@XmlRootElement(name = "flatDistribution")
@XmlType(name = "FlatDistributionDataBean")
class FlatDistributionDataBean(report: XdReport<*>, data: ColumnsDataJson) : ReportDataBean(report) {
    @XmlElement(name = "column")
    val column: List<ColumnBean> = data.columns.map { ColumnBean(it.name, it.size) }
}

/**
 * A matrix of counts: the number of issues for each pair of an x value and a y value.
 */
@XmlRootElement(name = "matrix")
@XmlType(name = "MatrixReportDataBean")
class MatrixReportDataBean(report: XdMatrixReport, data: MatrixReportDataJson) : ReportDataBean(report) {
    /**
     * Names along x, matching the positions in the inner lists of row.
     */
    @XmlElement(name = "xName")
    val xName: List<String> = data.xNames

    /**
     * Names along y, one per row.
     */
    @XmlElement(name = "yName")
    val yName: List<String> = data.yNames

    /** A row per value of y, holding a count per value of x. */
    @XmlElement(name = "row")
    val row: List<List<Int>> = data.counts
}

/**
 * An interval report: issue counts per window of windowSize days.
 */
@XmlRootElement(name = "interval")
@XmlType(name = "IntervalReportDataBean")
class IntervalReportDataBean(report: XdAbstractIntervalReport, data: IntervalReportDataJson) : ReportDataBean(report) {
    /**
     * Days per window, copied from the computed data.
     */
    @XmlAttribute(name = "windowSize")
    val windowSize: Int = data.windowSize

    @XmlElement(name = "count")
    val count: List<Int> = data.counts
}

/** A group of a custom distribution with its value in each series. */
@XmlRootElement(name = "group")
@XmlType(name = "GroupDataBean")
class GroupDataBean(group: ElkaReportDataJson.GroupJson) {
    @XmlAttribute(name = "name")
    val name: String = group.name

    @XmlElement(name = "value")
    val value: List<Float> = group.values
}

/** Logged time per group (per user when [perUser]) in minutes, and in all as a period. */
@XmlRootElement(name = "timeReport")
@XmlType(name = "TimeReportDataBean")
class TimeReportDataBean(report: XdTimeReport, view: TimeReportDataView, @XmlAttribute(name = "perUser") val perUser: Boolean) : ReportDataBean(report) {
    /**
     * Groups keep the order in which each first appears among the logged items; for example,
     * groups {A-1=90, A-2=30} give two group elements, A-1 with size 90 and A-2 with size 30.
     */
    @XmlElement(name = "group")
    val group: List<ColumnBean> = view.groups.map { (name, minutes) -> ColumnBean(name, minutes) }

    /**
     * The total is the sum over all items, which equals the sum of the groups, since grouping
     * splits every item into exactly one group; its minutes go to the Period presentation as a
     * string, so 150 minutes becomes "150".
     */
    @XmlElement(name = "total")
    val total: OldValuePresentation = view.total.toString().toValuePresentation("Period")
}

/** How one series of a custom distribution is drawn. */
@XmlRootElement(name = "series")
@XmlType(name = "SeriesSettingsBean")
class SeriesSettingsBean(@XmlAttribute(name = "name") val name: String, @XmlAttribute(name = "color") val color: String?,
                         @XmlAttribute(name = "bar") val bar: Boolean)

/**
 * Parameters of a flat distribution: only how it is presented.
 */
@XmlRootElement(name = "parameters")
@XmlType(name = "FlatReportParameters")
class FlatReportParameters(@XmlElement(name = "presentation") var presentation: String? = null) : ReportParameters()

/**
 * Parameters of a matrix report: only its presentation.
 */
@XmlRootElement(name = "parameters")
@XmlType(name = "MatrixReportParameters")
class MatrixReportParameters(@XmlElement(name = "presentation") var presentation: String? = null) : ReportParameters()

/**
 * windowSize is nullable, so it is null when the request has no windowSize element.
 */
@XmlRootElement(name = "parameters")
@XmlType(name = "IntervalReportParameters")
class IntervalReportParameters(@XmlElement(name = "windowSize") var windowSize: Int? = null) : ReportParameters()

/**
 * availablePerUser is null when the request leaves it out.
 */
@XmlRootElement(name = "parameters")
@XmlType(name = "TimeReportParameters")
class TimeReportParameters(@XmlElement(name = "availablePerUser") var availablePerUser: Boolean? = null) : ReportParameters()
