/*
 * Builds a JAXB `cumulativeFlow` element from a cumulative flow report's data. It carries axis
 * labels, column names, column color indexes, dated samples and the time zone, all read once at
 * construction.
 */
package jetbrains.youtrack.rest.reports

import java.util.TimeZone

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.reports.impl.agile.cumulative.CumulativeFlowReportDataJson
import jetbrains.youtrack.reports.impl.agile.cumulative.XdCumulativeFlowReport

@XmlRootElement(name = "cumulativeFlow")
@XmlType(name = "CumulativeFlowBean")
class CumulativeFlowBean(report: XdCumulativeFlowReport, data: CumulativeFlowReportDataJson) : ReportDataBean(report) {
    @XmlElement
    val xlabel = data.xlabel

    @XmlElement
    val ylabel = data.ylabel

    @XmlElement
    val name: List<String> = data.columnNames

    /**
     * Only each color's index is sent, so colors appear as numbers.
     */
    @XmlElement
    val color: List<Int> = data.columnColors.map { it.index }

    /**
     * Each converted pair is cast to a date string and a list of strings, and the list cast is
     * unchecked.
     */
    @XmlElement
    val sample = data.convert(data.samples).map { CumulativeFlowDateDistribution(it.first as String, it.second as List<String>) }

    @XmlElement
    val timezone: TimeZone = data.findZone().toTimeZone()
}
