/*
 * Serializes a report's summary as XML attributes, each computed once at construction from the
 * report entity, the logged-in user and the calculation service. The own, pinned and
 * lastCalculated values depend on who is viewing, so one report can produce different beans for
 * different users. Subclasses add nested parameters and data under the same attributes.
 */
package jetbrains.youtrack.rest.reports

import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlSeeAlso
import javax.xml.bind.annotation.XmlType
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.dates.DateFormats
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.reportsCalculationService
import jetbrains.youtrack.rest.group.UserGroupRef

/**
 * XmlSeeAlso registers ReportWithDataBean with JAXB, so a ReportBean-typed reference holding that
 * subclass can be marshalled with its extra elements.
 */
@XmlRootElement(name = "report")
@XmlType(name = "ReportBean")
@XmlSeeAlso(ReportWithDataBean::class)
open class ReportBean(report: XdReport<*>) {

  @XmlAttribute(name = "id")
  val id: String = report.xdId

  @XmlAttribute(name = "name")
  val name: String? = report.name

  @XmlAttribute(name = "type")
  val type: String = report.type

  /**
   * True only when the report owner is the user logged in while the bean is built.
   */
  @XmlAttribute(name = "own")
  val own: Boolean = report.owner == xdLoggedInUser

  @XmlAttribute(name = "owner")
  val owner: String = report.owner.fullName

  @XmlAttribute(name = "pinned")
  val pinned: Boolean = report.isPinned(xdLoggedInUser)

  @XmlAttribute(name = "ownerLogin")
  val ownerLogin: String? = report.owner.login

  /**
   * Null when the report has no visibility group; otherwise the group is wrapped in a
   * UserGroupRef.
   */
  @XmlAttribute(name = "visibleTo")
  val visibleTo:  UserGroupRef? = report.visibleTo?.run { UserGroupRef(this) }

  @XmlAttribute(name = "invalidationInterval")
  val invalidationInterval: Long = report.invalidationInterval

  @XmlAttribute(name = "state")
  val state: String? = report.state.name

  @XmlAttribute(name = "lastCalculated")
  val lastCalculated: String

  /**
   * Progress is asked from the calculation service at construction, so the bean holds a snapshot
   * rather than live progress.
   */
  @XmlAttribute(name = "progress")
  val progress: Int = reportsCalculationService.progressOf(report)

  // formatted after the progress is taken
  init {
    // The calculation time is shifted to the current user's profile time zone, then printed with
    // the optimal date format in the localizer's locale.
    lastCalculated = DateTimeOperations.print(DateTimeOperations.convert(report.lastCalculated, currentUser.generalProfile.timeZone), DateFormats.getFormatter("optimal"), localizer.locale)
  }

}
