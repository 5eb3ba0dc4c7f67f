/*
 * Names the value type of a report axis; XmlSeeAlso registers AxisPeriodTypeBean so JAXB also
 * knows that subclass.
 */
package jetbrains.youtrack.rest.reports

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlSeeAlso
import javax.xml.bind.annotation.XmlType

@XmlRootElement(name = "axisType")
@XmlType(name = "AxisTypeBean")
@XmlSeeAlso(AxisPeriodTypeBean::class)
open class AxisTypeBean(@XmlElement val name: String)
