/*
 * Turns a project custom field into JAXB XML, adding to the inherited name and url its type,
 * empty-value text, emptiness flag, extra parameters and rendered default values. Every property
 * is read once from the field at construction. The field argument must therefore be non-null,
 * since each !! throws otherwise.
 */
package jetbrains.youtrack.rest.customfields

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.gaprest.db.util.fromXdEntity

@XmlRootElement(name = "projectCustomField")
@XmlType(name = "ProjectCustomField")
@XmlAccessorType(XmlAccessType.FIELD)
class ProjectCustomFieldBean(field: XdProjectCustomField? = null) : ProjectCustomFieldRef(field) {

    @XmlAttribute(name = "type")
    val type: String = field!!.prototype.type.name

    @XmlAttribute(name = "emptyText")
    val emptyText: String? = field!!.emptyFieldText

    @XmlAttribute(name = "canBeEmpty")
    val canBeEmpty: Boolean = field!!.canBeEmpty

    @XmlElement(name = "param")
    val param: List<Property> = field!!.additionalParameters.map {
        Property(it.key, it.value)
    }

    @XmlElement(name = "defaultValue")
    val defaultValue: List<String> = field!!.defaultValues.map {
        // The first !! smart-casts field to non-null, so each default value is rendered by the
        // field's own renderer at API detail.
        field.singleValueRenderer.getPresentation(fromXdEntity(it), DetalizationLevel.API)
    }
}
