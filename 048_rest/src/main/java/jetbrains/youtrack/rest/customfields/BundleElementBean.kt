/*
 * Maps a field to XML with description and colorIndex attributes, and its name as the element's
 * text content rather than an attribute. A null field leaves all three null.
 */
package jetbrains.youtrack.rest.customfields

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlValue

import jetbrains.charisma.customfields.persistence.fields.XdField

@SuppressWarnings("unused")
@XmlAccessorType(XmlAccessType.FIELD)
public open class BundleElementBean (build: XdField? = null) {

    @XmlAttribute(name = "description")
    var description: String? = build?.description

    // a zero color index is left out
    @XmlAttribute(name = "colorIndex")
    var colorIndex: Int? = (build?.colorIndex).takeIf { it != 0 }

    @XmlValue
    var value: String? = build?.name
}
