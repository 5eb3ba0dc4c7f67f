/*
 * Converts a parser style range into a range XML element holding a style class and start and end
 * offsets, where end is computed rather than copied.
 */
package jetbrains.youtrack.rest.command.bean

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.parser.base.StyleRange

@XmlRootElement(name = "range")
@XmlType(name = "HighlightRange")
@XmlAccessorType(XmlAccessType.FIELD)
public class HighlightRange() {

    @XmlElement(name = "styleClass")
    lateinit var styleClass: String

    @XmlElement(name = "start")
    var start: Int = -1

    @XmlElement(name = "end")
    var end: Int = -1

    public constructor(range: StyleRange) : this() {
        this.styleClass = range.getStyleClass()
        this.start = range.getStartOffset()
        // End is exclusive, so start 4 with length 3 gives start 4 and end 7.
        this.end = range.getStartOffset() + range.getLength()
    }
}
