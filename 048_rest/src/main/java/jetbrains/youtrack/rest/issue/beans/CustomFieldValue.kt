/*
 * JAXB "field" element for one project custom field of an issue, named after the field's
 * prototype. The issue constructor renders the field's values twice through the single-value
 * renderer: once at API detail for display text and once at primitive, non-localized detail for
 * ids. Each render comes from its own getValues call. It also attaches a Color when the field's
 * value renderer supplies one.
 */
package jetbrains.youtrack.rest.issue.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.gaprest.db.util.fromXdEntity
import jetbrains.youtrack.persistent.XdIssue

@XmlRootElement(name = "field")
@XmlType(name = "CustomFieldValue")
@XmlAccessorType(XmlAccessType.FIELD)
class CustomFieldValue : IssueField {

    @XmlElement(name = "value")
    lateinit var value: List<String>

    @XmlElement(name = "valueId")
    lateinit var valueId: List<String>

    @XmlElement(name = "color")
    var color: Color? = null

    private fun getValue(issue: XdIssue, field: XdProjectCustomField): List<String> {
        return getValuePresentation(issue, field, DetalizationLevel.API)
    }

    private fun getValueId(issue: XdIssue, field: XdProjectCustomField): List<String> {
        return getValuePresentation(issue, field, DetalizationLevel.PRIMITIVE_NO_LOCALIZATION)
    }

    /**
     * Each raw value is wrapped with fromXdEntity before rendering. A field with no values gives
     * an empty list.
     */
    private fun getValuePresentation(issue: XdIssue, field: XdProjectCustomField, level: DetalizationLevel): List<String> {
        val renderer = field.singleValueRenderer
        return field.prototype.getValues(issue)
                .map { value -> renderer.getPresentation(fromXdEntity(value), level) }
    }

    /**
     * The color comes from the field's whole value, read through the prototype type and the
     * multi-value renderer. If both bg and fg are null it returns null, so color stays null.
     */
    private fun getColor(issue: XdIssue, field: XdProjectCustomField): Color? {
        val fieldValue = field.prototype.type.getValue(issue.entity, field.prototype.entity)
        val color = field.valueRenderer.getColor(fieldValue)
        return if (color.bg() == null && color.fg() == null) null else Color(color.bg(), color.fg())
    }

    /**
     * Leaves value and valueId unset.
     */
    constructor()

    constructor(issue: XdIssue, field: XdProjectCustomField) : super(field.prototype.name) {
        this.value = getValue(issue, field)
        this.valueId = getValueId(issue, field)
        this.color = getColor(issue, field)
    }
}
