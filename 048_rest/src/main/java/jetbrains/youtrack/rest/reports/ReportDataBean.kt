/*
 * Field-less base for serialized report data; XmlSeeAlso makes ReportDataError known to JAXB as a
 * subtype.
 */
package jetbrains.youtrack.rest.reports

import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlSeeAlso
import javax.xml.bind.annotation.XmlType
import jetbrains.youtrack.reports.impl.XdReport

@XmlRootElement(name = "reportData")
@XmlType(name = "ReportDataBean")
@XmlSeeAlso(
    ReportDataError::class
)
open class ReportDataBean(report: XdReport<*>)
