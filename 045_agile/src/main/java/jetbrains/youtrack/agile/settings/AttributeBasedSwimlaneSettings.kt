/*
 * Swimlane settings that group cards by one filter field, holding that field and a child
 * collection of attribute values stored on an XdAttributeBasedSwimlaneSettings entity. updateFrom
 * applies the base settings, then the field, then either the incoming values or, when the field
 * changed and no values exist yet, seeds values from the parent board.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.keyword.FilterField
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.applyCollection
import jetbrains.gap.resource.metadata.delegate
import jetbrains.youtrack.agile.persistence.getPossibleValues
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeBasedSwimlaneSettings
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeValue
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.gaprest.db.helpers.child_many
import jetbrains.youtrack.gaprest.db.helpers.stored
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.db.util.saveChild
import kotlinx.dnq.toXd

@RestPublic
open class AttributeBasedSwimlaneSettings : SwimlaneSettings() {
    override val xdEntity: XdAttributeBasedSwimlaneSettings
        get() = entity.toXd()

    override var field: FilterField by delegate { stored<AttributeBasedSwimlaneSettings, FilterField>(XdAttributeBasedSwimlaneSettings::field) }
    var values: Collection<SwimlaneEntityAttributeValue> by child_many(SwimlaneEntityAttributeValue::class, XdAttributeBasedSwimlaneSettings::values)

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)
        that as AttributeBasedSwimlaneSettings
        // Captured before the field is applied so the change check below can compare old and new;
        // a new entity reports null, so any applied field counts as changed.
        val oldField = if (xdEntity.isNew) null else field

        apply(that, AttributeBasedSwimlaneSettings::field) { that.field.find() }

        // Values sent by the client win: entries with an id are looked up and updated in place,
        // and entries without one are saved as new children.
        if (that.provides(AttributeBasedSwimlaneSettings::values)) {
          applyCollection(that, AttributeBasedSwimlaneSettings::values) {
            it.values.map { attributeValue ->
              if (attributeValue.provides(SwimlaneEntityAttributeValue::id)) {
                attributeValue.find().apply { updateFrom(attributeValue) }
              } else {
                attributeValue.saveChild(this, AttributeBasedSwimlaneSettings::values)
              }
            }
          }
        }
        // if this entity is new, field has been just initialized, but values not so we have to update them accordingly
        else if (oldField != field && values.isEmpty()) {
          val filterField = field.find()

          // Seeding takes at most the first ten possible values of the field's base field for the
          // logged-in user, so a field with 25 values yields 10 attribute values.
          val values = parent!!.xdEntity.getPossibleValues(filterField.baseField, xdLoggedInUser)
            .take(10)
          values.forEach {
            // Each value becomes a persistent child named after the value, with this entity as its
            // parent.
            XdAttributeValue.new {
              name = it
              parent = xdEntity
            }
          }
        }
    }
}
