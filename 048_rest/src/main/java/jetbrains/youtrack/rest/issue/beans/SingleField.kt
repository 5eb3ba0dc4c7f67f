/*
 * Serializes a named issue field that holds a single string value.
 */
package jetbrains.youtrack.rest.issue.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.rest.RestUtil

@XmlRootElement(name = "field")
@XmlType(name = "SingleField")
@XmlAccessorType(XmlAccessType.FIELD)
class SingleField : IssueField {

    @field:XmlElement(name = "value")
    lateinit var value: String

    constructor() : super()

    constructor(name: String, value: String) : super(name) {
        // The stored text is the result of RestUtil.removeInvalidXmlChars, not the raw argument,
        // so the serialized value can differ from what the caller passed.
        this.value = RestUtil.removeInvalidXmlChars(value)
    }

}
