package jetbrains.youtrack.reports.impl.time.simple

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.TrackerStore
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.time.LoggedWorkJson
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdStringProp
import org.springframework.stereotype.Service

/** The time logged on issues, grouped by [grouping]; each kind says where the time comes from. */
abstract class XdTimeReport(entity: Entity) : XdReport<LoggedWorkJson>(entity) {
    companion object : XdNaturalEntityType<XdTimeReport>(TrackerStore)

    /** Whether the time may be shown per user. */
    var availablePerUser by xdBooleanProp()
    /**
     * Null means by issue, as TimeReportDataService.findGrouping reads it.
     */
    var grouping by xdStringProp()

    override val dataClass: Class<LoggedWorkJson> get() = LoggedWorkJson::class.java
}

/** Groups logged time by the user who logged it. */
object ByUserGrouping {
    const val id = "user"
}

/** Logged time as a report shows it: the minutes of each group, by group name. */
class TimeReportDataView(val groups: Map<String, Int>, val total: Int)

@Service
class TimeReportDataService {
    /** The id of the grouping the report uses; by issue when it names none. */
    fun findGrouping(report: XdTimeReport): String = report.grouping ?: "issue"

    fun newDataView(report: XdTimeReport, data: LoggedWorkJson): TimeReportDataView {
        // Grouping by user needs both the user grouping and availablePerUser. Any other case
        // groups by issue, whatever the grouping names.
        val byUser = findGrouping(report) == ByUserGrouping.id && report.availablePerUser
        // Minutes are summed as Int per group: items of 30 and 45 minutes on one issue give 75.
        val groups = data.items.groupBy { if (byUser) it.userLogin else it.issueId }.mapValues { (_, items) -> items.sumOf { it.minutes } }
        // The total counts every item once, so it equals the sum of the groups.
        return TimeReportDataView(groups, data.items.sumOf { it.minutes })
    }
}
