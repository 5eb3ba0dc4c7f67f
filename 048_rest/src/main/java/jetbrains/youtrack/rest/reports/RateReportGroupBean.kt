/*
 * One time bucket of a rate report, written entirely as XML attributes: its timestamp and its
 * positive and negative counts.
 */
package jetbrains.youtrack.rest.reports

import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

@XmlRootElement(name = "groups")
@XmlType(name = "RateReportGroupBean")
data class RateReportGroupBean(
    @XmlAttribute(name = "timestamp")
    val timestamp: Long,

    @XmlAttribute(name = "positive")
    val positive: Int,

    @XmlAttribute(name = "negative")
    val negative: Int
)
