/*
 * Counts issues by the values of one custom field. valueNames gives each issue its sorted value
 * names, or "No <field name>" when it has none. These lists are flattened and counted by name, and
 * each name becomes one column. An issue with two values is counted in two columns, so the column
 * sizes can add up to more than the number of issues.
 */
package jetbrains.youtrack.reports.impl.distribution.flat

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.TrackerStore
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.distribution.ColumnsDataJson
import jetbrains.youtrack.reports.impl.distribution.valueNames
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp

/** How a flat distribution is drawn. */
enum class FlatDistributionReportPresentation(val id: String) {
    BARS("bars"), PIE("pie");

    companion object {
        /**
         * A null or unknown id falls back to BARS.
         */
        fun byId(id: String?) = values().firstOrNull { it.id == id } ?: BARS
    }
}

/** The issues counted by the values of one field. */
class XdFlatDistributionReport(entity: Entity) : XdReport<ColumnsDataJson>(entity) {
    companion object : XdNaturalEntityType<XdFlatDistributionReport>(TrackerStore)

    var field: XdCustomFieldPrototype by xdLink1(XdCustomFieldPrototype, onTargetDelete = OnDeletePolicy.CASCADE)
    var presentation by xdStringProp()

    override val type: String get() = "flat"
    override val dataClass: Class<ColumnsDataJson> get() = ColumnsDataJson::class.java

    /**
     * Columns come in the order their names are first met, because groupingBy and eachCount keep
     * encounter order. For example, issues with [A], [B] and [A] give the columns A=2 and B=1.
     */
    override fun calculate(issues: List<XdIssue>): ColumnsDataJson =
            ColumnsDataJson(field.valueNames(issues).values.flatten().groupingBy { it }.eachCount()
                    .map { (name, size) -> ColumnsDataJson.ColumnJson(name, size) })
}
