/*
 * One cumulative flow sample as a `series` element: a date string and the string values recorded
 * for that date.
 */
package jetbrains.youtrack.rest.reports

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

@XmlRootElement(name = "series")
@XmlType(name = "CumulativeFlowDateDistribution")
data class CumulativeFlowDateDistribution(@XmlElement val date: String, @XmlElement val values: List<String>)
