package jetbrains.youtrack.reports.impl.history.rate

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.TrackerStore
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.reports.impl.XdReport
import kotlinx.dnq.XdNaturalEntityType
import java.util.concurrent.TimeUnit

/** Per day from [from] to [to] (each day by the time it starts, in UTC): the issues made and the issues resolved. */
class RateReportDataJson(var timestamps: List<Long> = emptyList(), var positiveSeries: List<Int> = emptyList(),
                         var negativeSeries: List<Int> = emptyList(), var from: Long? = null, var to: Long? = null)

/** The issues made and resolved, day by day. */
class XdRateReport(entity: Entity) : XdReport<RateReportDataJson>(entity) {
    companion object : XdNaturalEntityType<XdRateReport>(TrackerStore) {
        private val DAY = TimeUnit.DAYS.toMillis(1)
    }

    override val type: String get() = "rate"
    override val dataClass: Class<RateReportDataJson> get() = RateReportDataJson::class.java

    override fun calculate(issues: List<XdIssue>): RateReportDataJson {
        // With no issues there is no first day, so the result has no days and a null range.
        if (issues.isEmpty()) return RateReportDataJson()
        // Floors to the start of the UTC day: 90,000,000 ms (01:00 UTC on the second day) becomes
        // 86,400,000.
        val from = issues.minOf { it.created } / DAY * DAY
        val to = System.currentTimeMillis() / DAY * DAY
        // One entry per day, from the first issue's day through today, both ends included.
        val days = (from..to step DAY).toList()
        return RateReportDataJson(days, days.map { day -> issues.count { it.created / DAY * DAY == day } },
                days.map { day -> issues.count { r -> r.resolved?.let { it / DAY * DAY } == day } }, from, to + DAY)
    }
}
