/*
 * Serializes a report's failure as two attributes: the stored error constant name and the error
 * message text.
 */
package jetbrains.youtrack.rest.reports

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import jetbrains.youtrack.reports.impl.XdReport

@XmlRootElement(name = "reportDataError")
@XmlType(name = "ReportDataError")
class ReportDataError(report: XdReport<*>) : ReportDataBean(report) {
  /**
   * Reads the constant name straight from the error entity's property; null when the report has no
   * error or the error has no entity.
   */
  @XmlAttribute(name = "reportError")
  val reportError: String? = report.error?.entity?.let { PrimitiveAssociationSemantics.get(it, "__ENUM_CONST_NAME__", String::class.java, null) as String? }

  @XmlAttribute(name = "errorMessage")
  val errorMessage: String? = report.errorMessage
}
