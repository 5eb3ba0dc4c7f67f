/*
 * Reads period-typed estimation and spent time for board issues as whole minutes, using the period
 * field type bean fetched from the service locator. getEstimation converts the board's estimation
 * field. getSpentTime reads the project's time-tracking spent-time field when the accessor was
 * built with hasSpentTime, and otherwise defers to the inherited rule.
 */
package jetbrains.youtrack.agile.sprint.timetracking

import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.plugin.PeriodFieldType
import jetbrains.charisma.timeTracking.getTimeTrackingSpentTime
import jetbrains.charisma.timeTracking.timeTrackingProvider
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.toXd

class PeriodEstimationAccessor(estimationsPrototype: XdCustomFieldPrototype, val hasSpentTime: Boolean) : IntegerBasedEstimationAccessor(estimationsPrototype) {
    override val hasExplicitSpentTime get() = hasSpentTime

    /**
     * Looked up on every access rather than cached, so each estimation or spent-time read fetches
     * the bean again.
     */
    private val periodFieldTypeExt: PeriodFieldType
        get() = ServiceLocator.getBean("periodFieldType") as PeriodFieldType

    override fun getEstimation(issue: XdIssue): Int {
        // An issue with no value in the field counts as 0 minutes rather than being skipped.
        return periodFieldTypeExt.getValueInMinutes(issue, prototype as XdAbstractCustomFieldPrototype) ?: 0
    }

    override fun getSpentTime(issue: XdIssue): Int {
        if (!hasSpentTime) return super.getSpentTime(issue)

        val spentTimeField = timeTrackingProvider.getTimeTrackingSpentTime(issue.project.entity)?.toXd<XdProjectCustomField>()
        if (spentTimeField == null) {
            // The new Exception only supplies a stack trace for the log; the issue then
            // contributes zero spent time instead of failing the whole read.
            TimeTrackingDataAccessor.logger.error(Exception()) {"SpentTimeField is null despite of board.hasSpentTimeField==true ${issue.xdId}"}
            return zero
        }
        // If the issue has no spent value, this falls back to the inherited rule instead of
        // returning zero.
        return periodFieldTypeExt.getValueInMinutes(issue, spentTimeField.prototype)
                ?: super.getSpentTime(issue)
    }
}
