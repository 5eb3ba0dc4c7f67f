package jetbrains.youtrack.agile.persistence.swimlane

import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence

/** A swimlane of a date field: the issues whose date in the settings' field lies from [start] until before [end]. */
class DateAttributeValue(val id: Long, val name: String, val settings: XdAttributeBasedSwimlaneSettings, private val start: Long, private val end: Long) {
    fun filterIssues(issues: XdQuery<out XdIssue>): XdQuery<XdIssue> {
        val field = settings.field
        // Issues with no field, or whose value is not a Long, fall out. The result is a fixed list
        // made in memory; for example, start 100 and end 200 keep 100 and 199 but not 200.
        return issues.asSequence().filter { issue ->
            (field?.getValue(issue) as? Long)?.let { it >= start && it < end } == true
        }.toList().asQuery(XdIssue)
    }
}
