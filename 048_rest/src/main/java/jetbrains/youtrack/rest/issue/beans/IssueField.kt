/*
 * Base bean for a named issue field in XML that holds only the name attribute; XmlSeeAlso adds the
 * listed subclasses to the JAXB context, so their instances can be marshalled where an IssueField
 * is declared.
 */
package jetbrains.youtrack.rest.issue.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlSeeAlso
import javax.xml.bind.annotation.XmlType

@XmlRootElement(name = "field")
@XmlType(name = "IssueField")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso(SingleField::class, LinkField::class, CustomFieldValue::class, AttachmentField::class, MultiUserField::class, SprintField::class)
open class IssueField {
    @XmlAttribute(name = "name")
    lateinit var name: String

    constructor()

    constructor(name: String) : this() {
        this.name = name
    }
}
