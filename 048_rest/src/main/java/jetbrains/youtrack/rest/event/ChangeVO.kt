/*
 * Base change XML element, which carries the event's member name as the member attribute;
 * subclasses add content specific to each kind of change.
 */
package jetbrains.youtrack.rest.event

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlSeeAlso
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.api.events.Event

/**
 * Listing the subclasses here lets a JAXB context built for ChangeVO also know each subtype, so it
 * can marshal them through this base type.
 */
@XmlRootElement(name = "change")
@XmlType(name = "Change")
@XmlSeeAlso(value = arrayOf(AttachmentChangeVO::class, CustomFieldChangeVO::class, IssueLinkChangeVO::class,
        LegacyChangeVO::class, LinkChangeVO::class, PermittedGroupChangeVO::class, ProjectChangeVO::class,
        PropertyChangeVO::class, TagChangeVO::class, SprintChangeVO::class))
@XmlAccessorType(XmlAccessType.FIELD)
open class ChangeVO(event: Event? = null) {
    /**
     * Read once when the object is constructed.
     */
    @XmlAttribute(name = "member")
    val member: String? = event!!.memberName
}
