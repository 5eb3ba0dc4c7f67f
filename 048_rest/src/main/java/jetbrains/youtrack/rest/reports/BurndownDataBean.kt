/*
 * Turns a burndown report and its computed data into a JAXB `burndown` element. It carries the
 * axis labels, the y-axis type, the ideal, remaining and spent series as time/value points, and
 * the sprint end, time zone and last calculation time. Each value is computed once at
 * construction, and the data object's convert calls turn raw values into time-labelled entries.
 */
package jetbrains.youtrack.rest.reports

import java.util.TimeZone

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.simple.common.periodFieldType
import jetbrains.youtrack.reports.impl.agile.burndown.BurndownReportDataJson
import jetbrains.youtrack.reports.impl.agile.burndown.XdBurndownReport

@XmlRootElement(name = "burndown")
@XmlType(name = "BurndownDataBean")
class BurndownDataBean(private val report: XdBurndownReport, data: BurndownReportDataJson) : ReportDataBean(report) {
    @XmlElement
    val xlabel = data.xlabel

    @XmlElement
    val ylabel = data.ylabel

    @XmlElement
    val yaxisType = getAxisTypeBean()

    @XmlElement
    val idealBurndown: List<BurndownPoint> = data.ideal.convert(data)

    @XmlElement
    val remainingEstimation: List<BurndownPoint> = data.remain.convert(data)

    /**
     * The spent series may be absent, and then an empty list is sent instead of failing.
     */
    @XmlElement
    val cumulativeSpentTime: List<BurndownPoint> = (data.spent?.convert(data) ?: listOf())


    @XmlElement
    val sprintFinish = data.convert(data.dueDate)

    @XmlElement
    val timezone: TimeZone = data.findZone().toTimeZone()

    @XmlElement
    val remainingEffortPresentation: String = data.getRemainingEffortPresentation(report.estimationPrototype)

    @XmlElement
    val lastCalculatedDate = report.lastCalculated

    /**
     * Period fields get AxisPeriodTypeBean with day and week lengths and unit labels, other field
     * types get only their type name, and a report without an estimation field yields null, so
     * JAXB omits yaxisType.
     */
    private fun getAxisTypeBean(): AxisTypeBean? {
        val estimationField: XdCustomFieldPrototype = report.estimationPrototype ?: return null

        return if (estimationField.type == periodFieldType) {
            AxisPeriodTypeBean()
        } else {
            AxisTypeBean(estimationField.typeName)
        }
    }

    /**
     * Each converted pair is cast to a String time and a Float value, and a pair of other types
     * throws ClassCastException.
     */
    private fun List<Float>.convert(data: BurndownReportDataJson): List<BurndownPoint> {
        return data.convert(this).map { BurndownPoint(it.first as String, it.second as Float) }
    }
}
