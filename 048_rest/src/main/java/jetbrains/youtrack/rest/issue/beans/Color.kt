/*
 * Pair of background and foreground color strings, written as "bg" and "fg" children of a "color"
 * element. CustomFieldValue creates one only when at least one of the two colors is non-null.
 */
package jetbrains.youtrack.rest.issue.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

@XmlRootElement(name = "color")
@XmlType(name = "Color")
@XmlAccessorType(XmlAccessType.FIELD)
class Color {

    @XmlElement(name = "bg")
    lateinit var bg: String

    @XmlElement(name = "fg")
    lateinit var fg: String

    constructor() {
    }

    constructor(bg: String, fg: String) : this() {
        this.bg = bg
        this.fg = fg
    }

}
