/*
 * Serves the signed-in user's reports over REST at /current/reports: listing them, fetching one
 * with its parameters and computed data, starting a recalculation and flipping its pinned flag.
 * Every endpoint first checks that someone is logged in, and every per-report endpoint then checks
 * read access before doing anything else. Stored report data comes from ReportsService and is cast
 * to the payload type matching the report's concrete class, then wrapped in the matching data
 * bean.
 */
package jetbrains.youtrack.rest.reports

import javax.ws.rs.GET
import javax.ws.rs.PUT
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Response

import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint
import jetbrains.charisma.rest.RedirectUnauthorized
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.mps.webr.rpc.rest.runtime.Transformer
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.reports.ReportsService
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.XdReportState
import jetbrains.youtrack.reports.impl.agile.burndown.BurndownReportDataJson
import jetbrains.youtrack.reports.impl.agile.burndown.XdBurndownReport
import jetbrains.youtrack.reports.impl.agile.cumulative.CumulativeFlowReportDataJson
import jetbrains.youtrack.reports.impl.agile.cumulative.XdCumulativeFlowReport
import jetbrains.youtrack.reports.impl.distribution.ColumnsDataJson
import jetbrains.youtrack.reports.impl.distribution.flat.XdFlatDistributionReport
import jetbrains.youtrack.reports.impl.distribution.matrix.MatrixReportDataJson
import jetbrains.youtrack.reports.impl.distribution.matrix.XdMatrixReport
import jetbrains.youtrack.reports.impl.distribution.transition.XdAbstractTransitionReport
import jetbrains.youtrack.reports.impl.elka.ElkaReportDataJson
import jetbrains.youtrack.reports.impl.elka.XdElkaReport
import jetbrains.youtrack.reports.impl.history.interval.IntervalReportDataJson
import jetbrains.youtrack.reports.impl.history.interval.XdAbstractIntervalReport
import jetbrains.youtrack.reports.impl.history.rate.RateReportDataJson
import jetbrains.youtrack.reports.impl.history.rate.XdRateReport
import jetbrains.youtrack.reports.impl.time.LoggedWorkJson
import jetbrains.youtrack.reports.impl.time.simple.ByUserGrouping
import jetbrains.youtrack.reports.impl.time.simple.TimeReportDataService
import jetbrains.youtrack.reports.impl.time.simple.XdTimeReport

import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.sortedBy

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
@Transactional
@Path("/current/reports")
@Produces("application/xml;charset=UTF-8", "application/json;charset=UTF-8")
@RedirectUnauthorized
class CurrentReportsResource : Resource {
    /**
     * Spring injects these after construction, so reading them before injection throws
     * UninitializedPropertyAccessException.
     */
    @Autowired
    private lateinit var reportsService: ReportsService
    @Autowired
    private lateinit var reportParameters: ReportParametersRender
    @Autowired
    private lateinit var timeReportsDataService: TimeReportDataService

    @GET
    @Produces("application/json;charset=UTF-8")
    fun get(): List<ReportBeanShort> {
        IsLoggedInSecurityConstraint.check()
        // Sorts accessible reports ascending by name in the query, then maps each to a short bean.
        return reportsService.accessibleReports().sortedBy(XdReport<*>::name, true).asIterable().map { ReportBeanShort(it) }
    }

    @GET
    @Path("/{report}")
    @Produces("application/json;charset=UTF-8")
    fun getReport(@Transformer("reportById") @PathParam("report") report: XdReport<*>, @QueryParam("fields") fields: String?): ReportBean {
        IsLoggedInSecurityConstraint.check()
        assertCanRead(report)
        // Fields is matched by substring, so "id,reportData" selects data. With a non-empty fields
        // string, data is built when fields mention reportData and the report is READY, or
        // whenever the report is in ERROR. A null or empty fields string yields no data.
        val data = if (fields != null && fields.isNotEmpty()) {
            if (fields.contains("reportData") && report.state == XdReportState.READY || report.state == XdReportState.ERROR) {
                toDataJAXB(report)
            } else {
                null
            }
        } else {
            null
        }

        val oldData = if (fields != null && fields.isNotEmpty()) {
            // Only while the report is CALCULATING, and only when fields mention oldData, whatever
            // data tryGetData still returns is sent as oldData.
            if (fields.contains("oldData") && report.state == XdReportState.CALCULATING) toDataJAXB(report) else null
        } else {
            null
        }

        return ReportWithDataBean(report, reportParameters.parametersOf(report), data, oldData)
    }

    @PUT
    @Path("/{report}/recalculate")
    fun recalculate(@Transformer("reportById") @PathParam("report") report: XdReport<*>): Response {
        IsLoggedInSecurityConstraint.check()
        assertCanRead(report)
        // Permission to read the report is enough to reset it and trigger a calculation; the
        // response is an empty 200.
        reportsService.resetAndTriggerCalculation(report)
        return Response.ok().build()
    }

    @PUT
    @Path("/{report}/togglePinned")
    fun togglePinned(@Transformer("reportById") @PathParam("report") report: XdReport<*>): ReportBeanShort {
        IsLoggedInSecurityConstraint.check()
        assertCanRead(report)
        val user = xdLoggedInUser

        // Pinning is per user, so reading and flipping the flag for the same user toggles it. The
        // returned bean reflects the new state.
        val pinned = report.isPinned(user)
        report.setPinned(!pinned, user)

        return ReportBeanShort(report)
    }

    private fun assertCanRead(report: XdReport<*>) {
        // Throws ForbiddenException with a localized message, which aborts the caller before any
        // data is read or changed.
        if (!report.canRead(xdLoggedInUser)) {
            throw ForbiddenException(localizer.localizedMsg("canRead.You_don_t_have_premissions_to_view_the_requested_report"))
        }
    }

    private fun toDataJAXB(report: XdReport<*>): ReportDataBean? {
        // An ERROR report yields an error bean without reading any stored data.
        if (report.state == XdReportState.ERROR) {
            return ReportDataError(report)
        }
        // Null means no stored data yet, and callers then send no data bean.
        val rawData = reportsService.tryGetData(report) ?: return null
        // The first matching branch wins. Each cast assumes the stored payload type fits the
        // report class, and a mismatch throws ClassCastException. Flat and transition reports
        // share one bean type, and unknown report types give null.
        return when (report) {
            is XdElkaReport ->
                CustomDistributionReportDataBean(report, rawData as ElkaReportDataJson)
            is XdFlatDistributionReport ->
                FlatDistributionDataBean(report, rawData as ColumnsDataJson)
            is XdAbstractTransitionReport ->
                FlatDistributionDataBean(report, rawData as ColumnsDataJson)
            is XdAbstractIntervalReport ->
                IntervalReportDataBean(report, rawData as IntervalReportDataJson)
            is XdRateReport ->
                RateReportDataBean(report, rawData as RateReportDataJson)
            is XdMatrixReport ->
                MatrixReportDataBean(report, rawData as MatrixReportDataJson)
            is XdBurndownReport -> BurndownDataBean(report, rawData as BurndownReportDataJson)
            is XdCumulativeFlowReport -> CumulativeFlowBean(report, rawData as CumulativeFlowReportDataJson)
            is XdTimeReport -> {
                // Rows are marked per user only when the report's grouping id equals
                // ByUserGrouping.id.
                val perUser = ByUserGrouping.id == timeReportsDataService.findGrouping(report)
                TimeReportDataBean(report, timeReportsDataService.newDataView(report, rawData as LoggedWorkJson), perUser)
            }
            else -> null
        }
    }
}
