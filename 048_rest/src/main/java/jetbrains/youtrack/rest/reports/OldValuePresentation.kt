/*
 * JAXB bean pairing a numeric value with its display text, written as element line.
 */
package jetbrains.youtrack.rest.reports

import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

@XmlRootElement(name = "line")
@XmlType(name = "ValuePresentation")
class OldValuePresentation(
        val value: Number,
        val presentation: String
)
