/*
 * Lighter report summary, written under root element timeReport, holding only identity, ownership
 * and pin state.
 */
package jetbrains.youtrack.rest.reports

import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.youtrack.reports.impl.XdReport

@XmlRootElement(name = "timeReport")
@XmlType(name = "ReportBeanShort")
class ReportBeanShort(report: XdReport<*>) {

  @XmlAttribute(name = "id")
  val id: String = report.xdId

  @XmlAttribute(name = "name")
  val name: String? = report.name

  @XmlAttribute(name = "type")
  val type: String = report.type

  /**
   * Like ReportBean, own and pinned are computed against the logged-in user, so the result changes
   * per viewer.
   */
  @XmlAttribute(name = "own")
  val own: Boolean = report.owner == xdLoggedInUser

  @XmlAttribute(name = "owner")
  val owner: String = report.owner.fullName

  @XmlAttribute(name = "pinned")
  val pinned: Boolean = report.isPinned(xdLoggedInUser)

}
