/*
 * Full report view: ReportBean's attributes plus nested parameters, current data and older data
 * elements, each of which may be null. Its root element name is report, the same as ReportBean's.
 */
package jetbrains.youtrack.rest.reports

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import jetbrains.youtrack.reports.impl.XdReport

@XmlRootElement(name = "report")
@XmlType(name = "ReportWithDataBean")
class ReportWithDataBean(report: XdReport<*>,
                         @XmlElement(name = "parameters")
                         val parameters: ReportParameters?,
                         @XmlElement(name = "reportData")
                         val reportData: ReportDataBean?,
                         @XmlElement(name = "oldData")
                         val oldData: ReportDataBean?)
  : ReportBean(report)
