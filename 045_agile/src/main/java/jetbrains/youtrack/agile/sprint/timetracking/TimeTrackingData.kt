package jetbrains.youtrack.agile.sprint.timetracking

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.gap.resource.getTypeId
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.youtrack.persistent.XdIssue

/** The sums of the estimations and of the spent time of some issues (of a row, a column or a board). */
open class TimeTrackingData<T>(@JsonIgnore private val accessor: TimeTrackingDataAccessor<T>) : DelegateProvider<TimeTrackingData<T>>()
        where T : Number, T : Comparable<T> {
    /**
     * The id comes from the class, so all data of one class share it.
     */
    override val id: String get() = getTypeId(javaClass)

    /**
     * Both sums start at zero and change only through addIssue and add.
     */
    var estimation: T = accessor.zero
        private set

    var spentTime: T = accessor.zero
        private set

    /**
     * Issue estimations 180 and 480 give an estimation of 660.
     */
    fun addIssue(issue: XdIssue) {
        estimation = accessor.sumValues(estimation, accessor.getEstimation(issue))
        spentTime = accessor.sumValues(spentTime, accessor.getSpentTime(issue))
    }

    /** Adds the sums of other issues measured the same way. */
    @Suppress("UNCHECKED_CAST")
    fun add(other: TimeTrackingData<*>) {
        // The cast checks only the erased class, so data of another number type fails later,
        // inside sumValues.
        other as TimeTrackingData<T>
        estimation = accessor.sumValues(estimation, other.estimation)
        spentTime = accessor.sumValues(spentTime, other.spentTime)
    }
}
