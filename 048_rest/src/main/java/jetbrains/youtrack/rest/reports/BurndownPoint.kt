/*
 * One burndown chart sample as a `point` element: a time string and the series value at that time.
 */
package jetbrains.youtrack.rest.reports

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

@XmlRootElement(name = "point")
@XmlType(name = "BurndownPoint")
data class BurndownPoint(@XmlElement val time: String, @XmlElement val value: Float)
