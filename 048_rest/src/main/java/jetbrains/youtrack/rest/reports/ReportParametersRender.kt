/*
 * Builds a report's parameters block in two steps: it picks a parameter subtype by the report's
 * class and fills in that type's own settings, then sets the project and query fields common to
 * every report. The result is always a ReportParameters, with a plain instance when no branch
 * matches.
 */
package jetbrains.youtrack.rest.reports

import jetbrains.charisma.smartui.watchFolder.SpecialFolders
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.distribution.flat.FlatDistributionReportPresentation
import jetbrains.youtrack.reports.impl.distribution.flat.XdFlatDistributionReport
import jetbrains.youtrack.reports.impl.distribution.matrix.XdMatrixReport
import jetbrains.youtrack.reports.impl.distribution.matrix.gap.IssueReportPresentation
import jetbrains.youtrack.reports.impl.elka.XdElkaReport
import jetbrains.youtrack.reports.impl.history.interval.XdAbstractIntervalReport
import jetbrains.youtrack.reports.impl.time.simple.XdTimeReport
import jetbrains.youtrack.rest.project.beans.ProjectShort
import kotlinx.dnq.query.asSequence
import org.springframework.stereotype.Service

@Service
class ReportParametersRender {

  fun parametersOf(report: XdReport<*>): ReportParameters {
    // Branches are checked top down and the first match wins; XdAbstractIntervalReport matches any
    // subclass of it, and unlisted report types fall back to bare ReportParameters.
    return (when (report) {
      is XdMatrixReport -> MatrixReportParameters(IssueReportPresentation.byId(report.presentation).name)
      is XdElkaReport -> CustomDistributionParameters(report.serieses.asSequence().map { SeriesSettingsBean(it.name, it.color, it.bar) }.toList())
      is XdAbstractIntervalReport -> IntervalReportParameters(report.windowSize)
      is XdFlatDistributionReport -> FlatReportParameters(FlatDistributionReportPresentation.byId(report.presentation).name)
      is XdTimeReport -> TimeReportParameters(report.availablePerUser)
      else -> ReportParameters()
    }).also {
      // An empty project set yields an empty list, not null.
      it.projects = report.projects.asSequence().map { ProjectShort(it) }.toList()
      it.query = report.query
      // Both the full query and its URL are derived from the same project set and raw query, so
      // they stay consistent with query.
      it.issuesQuery = SpecialFolders.getFullQuery(report.projects.entityIterable, report.query)
      it.queryUrl = SpecialFolders.getUrl(report.projects.entityIterable, report.query)
    }
  }

}
