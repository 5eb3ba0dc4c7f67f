/*
 * Describes a period-typed report axis as an `axisType` element named after the period field type.
 * It adds the time tracking day and week lengths and localized week, day, hour and minute labels,
 * all read once when the bean is built.
 */
package jetbrains.youtrack.rest.reports

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.customfields.simple.common.periodFieldType
import jetbrains.charisma.timeTracking.timeTrackingProvider
import jetbrains.youtrack.api.l10n.localizer

@XmlRootElement(name = "axisType")
@XmlType(name = "AxisPeriodTypeBean")
class AxisPeriodTypeBean : AxisTypeBean(periodFieldType.name) {
    /**
     * Derived from minutesPerDay, so 480 minutes per day gives 8.
     */
    @XmlElement
    val hoursADay = timeTrackingProvider.minutesPerDay / 60

    @XmlElement
    val minutesADay = timeTrackingProvider.minutesPerDay

    @XmlElement
    val daysAWeek = timeTrackingProvider.daysAWeek

    @XmlElement
    val w = localizer.localizedMsg("TimeTracking.w")

    @XmlElement
    val d = localizer.localizedMsg("TimeTracking.d")

    @XmlElement
    val h = localizer.localizedMsg("TimeTracking.h")

    @XmlElement
    val m = localizer.localizedMsg("TimeTracking.m")
}
