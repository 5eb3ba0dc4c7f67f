/*
 * Holds a span of query text for XML or JSON binding; the binder creates it through the
 * no-argument constructor, and code fills both ends through the second one.
 */
package jetbrains.youtrack.rest.command.bean

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlType

/** A range of the query text: start inclusive, end exclusive. */
@XmlType(name = "SuggestRange")
@XmlAccessorType(XmlAccessType.FIELD)
class SuggestRange() {
    @XmlElement(name = "start")
    var start: Int = 0

    @XmlElement(name = "end")
    var end: Int = 0

    constructor(start: Int, end: Int) : this() {
        this.start = start
        this.end = end
    }
}
