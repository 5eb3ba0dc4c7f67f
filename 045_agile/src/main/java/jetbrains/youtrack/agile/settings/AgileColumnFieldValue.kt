/*
 * Exposes one field value that is assigned to an agile column, reading its state from the stored
 * entity and its field from the categorized field service. On update, a new value takes the
 * incoming name and becomes a new bundle value unless the column settings already offer that name.
 * An existing value updates its value, and its name follows the new presentation only while the
 * two were equal.
 */
package jetbrains.youtrack.agile.settings

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.keyword.categorizedFieldService
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdAgileColumnFieldValue
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.gaprest.db.helpers.parent_many
import kotlinx.dnq.toXd

open class AgileColumnFieldValue : DatabaseAttributeValue(), Secured {

    override val xdEntity: XdAgileColumnFieldValue
        get() = entity.toXd() as XdAgileColumnFieldValue

    /**
     * Access follows the owning column, so the column must be set.
     */
    override fun canAccess(): Boolean = column!!.canAccess()

    override var name by string()
    override val field: IField
        get() = categorizedFieldService.findCategorizedField(xdEntity.customField.entity)!!

    override val isResolved by readOnlyDelegate { xdEntity.isResolved() }
    open val canUpdate by readOnlyDelegate { xdEntity.isUpdateAccessible() }
    var column: AgileColumn? by parent_many(AgileColumn::fieldValues)

    @get:JsonIgnore
    override val agileEntity: XdAgile
        get() = xdEntity.column.agile

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)

        if (xdEntity.isNew) {
            that as AgileColumnFieldValue
            apply(that, AgileColumnFieldValue::name)

            // a value not offered by the column settings yet becomes a new bundle value
            val alreadyExists = column!!.parent!!.availableColumnFields.any { it.name == that.name }
            // If the settings already offer "Open", an incoming "Open" stops here and keeps only
            // its name, while "Review" would go on to create a bundle value.
            if (alreadyExists) {
                return
            }

            newBundleValue(that)

        } else {
            // The comparison is taken before updateValue runs: if name and presentation are both
            // "Done" and "Closed" arrives, the name becomes "Closed", but a custom name such as
            // "Finished" stays.
            val shouldUpdateName = name == presentation
            updateValue(that)
            if (shouldUpdateName && that.provides(AgileColumnFieldValue::presentation)) {
                name = (that as AgileColumnFieldValue).presentation
            }
        }
    }
}
