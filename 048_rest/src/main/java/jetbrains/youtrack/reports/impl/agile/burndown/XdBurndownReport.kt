package jetbrains.youtrack.reports.impl.agile.burndown

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.TrackerStore
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.agile.TimeSeriesDataJson
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_1

/** A sprint's remaining effort day by day: the ideal line, the effort left and the time spent, up to [dueDate]. */
class BurndownReportDataJson(var ideal: List<Float> = emptyList(), var remain: List<Float> = emptyList(),
                             var spent: List<Float>? = null, var dueDate: Long = 0, var remainingEffort: Float = 0f) : TimeSeriesDataJson() {
    /** The effort left at the end, as the estimation field shows it (in the field's own units when it has none). */
    fun getRemainingEffortPresentation(estimation: XdCustomFieldPrototype?): String =
            estimation?.type?.takeIf { it.name == "period" }?.present(remainingEffort.toInt(), jetbrains.youtrack.api.customfields.DetalizationLevel.API)
                    ?: remainingEffort.toString()
}

/** The burndown of a sprint of an agile board; each kind says what board and sprint it is of. */
abstract class XdBurndownReport(entity: Entity) : XdReport<BurndownReportDataJson>(entity) {
    companion object : XdNaturalEntityType<XdBurndownReport>(TrackerStore)

    /**
     * Cleared, not cascaded, when the prototype is deleted. The report is kept, and its remaining
     * effort then shows as a plain number, because a null estimation falls through to toString.
     */
    var estimationPrototype: XdCustomFieldPrototype? by xdLink0_1(XdCustomFieldPrototype, onTargetDelete = OnDeletePolicy.CLEAR)

    /**
     * Has to name the same class as XdReport's type argument; the declared type makes any other
     * class fail to compile.
     */
    override val dataClass: Class<BurndownReportDataJson> get() = BurndownReportDataJson::class.java
}
