/*
 * Holds one sprint's id and name, with the name serialized as the text of a value element.
 */
package jetbrains.youtrack.rest.issue.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import javax.xml.bind.annotation.XmlValue

@XmlRootElement(name = "value")
@XmlType(name = "SprintFieldValue")
@XmlAccessorType(XmlAccessType.FIELD)
class SprintFieldValue {

    @XmlAttribute(name = "id")
    lateinit var id: String

    @field:XmlValue
    lateinit var value: String

    constructor()

    /**
     * The name argument is stored in value, and that field is what becomes the element text.
     */
    constructor(id: String, name: String) : this() {
        this.id = id
        this.value = name
    }
}
