/*
 * Serializes an issue's sprints as a field named "sprint" that holds the given SprintFieldValue
 * list.
 */
package jetbrains.youtrack.rest.issue.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

@XmlRootElement(name = "field")
@XmlType(name = "SprintField")
@XmlAccessorType(XmlAccessType.FIELD)
class SprintField : IssueField {

    @field:XmlElement(name = "value")
    lateinit var value: List<SprintFieldValue>

    constructor() : super("sprint")

    constructor(values: List<SprintFieldValue>) : this() {
        // The caller's list reference is kept as is, without a copy.
        value = values
    }
}
