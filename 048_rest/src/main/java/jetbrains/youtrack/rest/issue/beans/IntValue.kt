/*
 * Wraps one integer so that it can be a response body; the empty constructor is for the binder,
 * the other is for code.
 */
package jetbrains.youtrack.rest.issue.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import javax.xml.bind.annotation.XmlValue

/** A number as `<int>5</int>`, or `{"value":5}` in JSON. */
@XmlRootElement(name = "int")
@XmlType(name = "IntValue")
@XmlAccessorType(XmlAccessType.FIELD)
class IntValue() {
    /**
     * Written as element text, not as an attribute.
     */
    @XmlValue
    var value: Int = 0

    constructor(value: Int) : this() {
        this.value = value
    }
}
