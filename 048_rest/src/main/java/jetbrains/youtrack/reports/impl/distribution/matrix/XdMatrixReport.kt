/*
 * Cross-tabulates issues by two custom fields, using valueNames to get each field's value names
 * per issue. Each axis holds the distinct names of its field in first-seen order. Each cell counts
 * the issues that carry both the row's y name and the column's x name, so an issue with several
 * values on a field is counted in several cells.
 */
package jetbrains.youtrack.reports.impl.distribution.matrix

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.TrackerStore
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.distribution.valueNames
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp

/** Issues counted by the values of two fields: [counts] has a row per value of y and a column per value of x. */
class MatrixReportDataJson(var xNames: List<String> = emptyList(), var yNames: List<String> = emptyList(),
                           var counts: List<List<Int>> = emptyList())

/** The issues counted by the pairs of values of two fields. */
class XdMatrixReport(entity: Entity) : XdReport<MatrixReportDataJson>(entity) {
    companion object : XdNaturalEntityType<XdMatrixReport>(TrackerStore)

    var xField: XdCustomFieldPrototype by xdLink1(XdCustomFieldPrototype, onTargetDelete = OnDeletePolicy.CASCADE)
    var yField: XdCustomFieldPrototype by xdLink1(XdCustomFieldPrototype, onTargetDelete = OnDeletePolicy.CASCADE)
    var presentation by xdStringProp()

    override val type: String get() = "matrix"
    override val dataClass: Class<MatrixReportDataJson> get() = MatrixReportDataJson::class.java

    override fun calculate(issues: List<XdIssue>): MatrixReportDataJson {
        val xs = xField.valueNames(issues)
        val ys = yField.valueNames(issues)
        // distinct keeps the first occurrence of each name, so the axis order follows the order of
        // the issues.
        val xNames = xs.values.flatten().distinct()
        val yNames = ys.values.flatten().distinct()
        // counts[i][j] is the number of issues that have yNames[i] and xNames[j]. For example, an
        // issue with x=[A], y=[P] and another with x=[A,B], y=[P] give counts [[2,1]]. getValue
        // cannot miss, because both maps are keyed by every issue in the list. Each cell scans all
        // the issues.
        val counts = yNames.map { y -> xNames.map { x -> issues.count { x in xs.getValue(it) && y in ys.getValue(it) } } }
        return MatrixReportDataJson(xNames, yNames, counts)
    }
}
