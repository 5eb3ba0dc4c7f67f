/*
 * Turns rate report data into XML: one group per timestamp carrying the positive and negative
 * counts at the same index, plus the report's fixed from/to range.
 */
package jetbrains.youtrack.rest.reports

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import jetbrains.youtrack.reports.impl.history.rate.RateReportDataJson
import jetbrains.youtrack.reports.impl.history.rate.XdRateReport

@XmlRootElement(name = "rate")
@XmlType(name = "RateReportDataBean")
class RateReportDataBean(report: XdRateReport, data: RateReportDataJson): ReportDataBean(report) {
    /**
     * Both series are read at each timestamp's index, so they must hold at least as many entries
     * as timestamps; toLong and toInt drop any fraction.
     */
    @XmlElement(name = "groups")
    val groups = data.timestamps.mapIndexed { i, time ->
        RateReportGroupBean(
                timestamp = time.toLong(),
                positive = data.positiveSeries[i].toInt(),
                negative = data.negativeSeries[i].toInt()
        )
    }

    @XmlElement(name = "range")
    val range = FixedTimeRangeBean(data.from, data.to)
}
