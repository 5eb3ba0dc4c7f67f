package jetbrains.youtrack.reports

import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.youtrack.core.persistent.TrackerStore
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.XdReportError
import jetbrains.youtrack.reports.impl.XdReportState
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.util.findById
import mu.KLogging
import org.springframework.stereotype.Service
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/** The reports a user may read, and their data. */
@Service
class ReportsService {
    /**
     * Loads every report and filters them in memory for the logged-in user.
     */
    fun accessibleReports(): XdQuery<XdReport<*>> = XdReport.all().asSequence().filter { it.canRead(xdLoggedInUser) }.asQuery(XdReport)

    /** The report's data as it was last calculated; null when there is none yet. Data older than the report's interval is calculated again. */
    fun tryGetData(report: XdReport<*>): Any? {
        // Recalculation starts only from READY, and an interval of 0 or less never expires. For
        // example, lastCalculated 1000 with interval 500 recalculates once now passes 1500. The
        // call still returns the old data, because the calculation runs later.
        if (report.state == XdReportState.READY && report.invalidationInterval > 0 &&
                report.lastCalculated + report.invalidationInterval < System.currentTimeMillis()) {
            reportsCalculationService.calculate(report)
        }
        // Read back with the report's dataClass; a report never calculated has no blob and gives
        // null.
        return report.entity.getBlobString(DATA)?.let { JSON.readValue(it, report.dataClass) }
    }

    /** Calculates the report's data again, in the background. */
    fun resetAndTriggerCalculation(report: XdReport<*>) = reportsCalculationService.calculate(report)

    companion object {
        const val DATA = "data"
        val JSON = ObjectMapper()
    }
}

/** Calculates reports one at a time, off the requests: a report is CALCULATING from when its calculation starts until its data is kept. */
class ReportsCalculationService {
    /**
     * One daemon thread, so calculations run one at a time and do not keep the JVM alive.
     */
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "report-calculation").apply { isDaemon = true } }
    /**
     * Keyed by report id. An entry means the calculation is queued or running.
     */
    private val progress = ConcurrentHashMap<String, Int>()

    /** How far the report's calculation is, in percent; 100 when none runs. */
    fun progressOf(report: XdReport<*>): Int = progress[report.xdId] ?: 100

    fun calculate(report: XdReport<*>) {
        val id = report.xdId
        // A report already queued or running is not queued again.
        if (progress.putIfAbsent(id, 0) != null) return
        executor.submit {
            try {
                // Its own transaction, so CALCULATING is committed before the long calculation
                // starts.
                TrackerStore.store.transactional { XdReport.findById(id).state = XdReportState.CALCULATING }
                TrackerStore.store.transactional {
                    val xdReport = XdReport.findById(id)
                    // A failure is caught inside the transaction, so the ERROR state and message
                    // are stored in it.
                    try {
                        val data = xdReport.calculate(xdReport.findIssues())
                        xdReport.entity.setBlobString(ReportsService.DATA, ReportsService.JSON.writeValueAsString(data))
                        xdReport.state = XdReportState.READY
                        xdReport.error = null
                        xdReport.errorMessage = null
                    } catch (e: Exception) {
                        logger.warn(e) { "Report $id could not be calculated" }
                        xdReport.state = XdReportState.ERROR
                        xdReport.error = XdReportError.CALCULATION_FAILED
                        xdReport.errorMessage = e.message ?: e.javaClass.simpleName
                    }
                    // Set on failure too; tryGetData only recalculates READY reports, so an ERROR
                    // report waits for an explicit recalculation.
                    xdReport.lastCalculated = System.currentTimeMillis()
                }
            } finally {
                // Removed even when a transaction throws, so the report can be queued again. An
                // exception that escapes is kept only in the Future, which is not read.
                progress.remove(id)
            }
        }
    }

    companion object : KLogging()
}

val reportsCalculationService = ReportsCalculationService()
