package jetbrains.youtrack.reports.impl.elka

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.TrackerStore
import jetbrains.youtrack.reports.impl.XdReport
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/** A custom distribution's values by group: each group a name and one value per series. */
class ElkaReportDataJson(var groups: List<GroupJson> = emptyList()) {
    class GroupJson(var name: String = "", var values: List<Float> = emptyList())
}

/** One series of a custom distribution, with how it is drawn. */
class XdElkaSeries(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdElkaSeries>(TrackerStore)

    /**
     * Each series belongs to exactly one report, and it is deleted along with that report.
     */
    var report: XdElkaReport by xdParent(XdElkaReport::serieses)
    /**
     * A series must have a name. Its colour may be absent.
     */
    var name by xdRequiredStringProp()
    var color by xdStringProp()
    var bar by xdBooleanProp()
}

/** A distribution of several series over groups of issues; each kind says what it groups and sums. */
abstract class XdElkaReport(entity: Entity) : XdReport<ElkaReportDataJson>(entity) {
    companion object : XdNaturalEntityType<XdElkaReport>(TrackerStore)

    /**
     * The children link is the other end of XdElkaSeries.report, so adding a series here sets its
     * report.
     */
    val serieses by xdChildren0_N(XdElkaSeries::report)

    override val dataClass: Class<ElkaReportDataJson> get() = ElkaReportDataJson::class.java
}
