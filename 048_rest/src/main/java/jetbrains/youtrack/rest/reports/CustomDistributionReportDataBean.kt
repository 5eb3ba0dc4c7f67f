/*
 * Holds report data for XdElkaReport, with each group of the Elka payload wrapped in a
 * GroupDataBean and exposed as "groups".
 */
package jetbrains.youtrack.rest.reports

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.reports.impl.elka.ElkaReportDataJson
import jetbrains.youtrack.reports.impl.elka.XdElkaReport

@XmlType(name = "CustomDistributionReportDataBean")
@XmlRootElement(name = "reportData")
class CustomDistributionReportDataBean(report: XdElkaReport, data: ElkaReportDataJson) : ReportDataBean(report) {
    /**
     * Built once, eagerly, at construction, keeping the payload's group order.
     */
    @XmlElement(name = "groups")
    val groups = data.groups.map { GroupDataBean(it) }
}
