/*
 * Turns custom field events into a change view and into the older field form. Both paths find the
 * field's prototype from the event's member name. They then present the removed and added values
 * through the prototype's type as plain, unlocalized text. With no prototype, both return null.
 */
package jetbrains.youtrack.rest.event.marshaller

import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.rest.event.ChangeFieldVO
import jetbrains.youtrack.rest.event.ChangeVO
import jetbrains.youtrack.rest.event.CompatibleFieldVO
import jetbrains.youtrack.rest.event.CustomFieldChangeVO
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import kotlinx.dnq.util.findById
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

/**
 * Custom field changes, by the field's prototype, with the values removed and added as text: one value of a
 * property, the values of a link. A field whose prototype is gone gives no change.
 */
@Component
class CustomFieldEventMarshaller : EventMarshaller {
    @Autowired
    private lateinit var customFieldCategory: EventCategory

    override fun getCategory(): EventCategory = customFieldCategory

    override fun marshall(event: Event): ChangeVO? = prototypeOf(event)?.let { CustomFieldChangeVO(removed(it, event), added(it, event), it, event) }

    override fun marshallCompat(event: Event): CompatibleFieldVO? = prototypeOf(event)?.let { ChangeFieldVO(it.name, removed(it, event), added(it, event)) }

    /**
     * Member names have the form field_<id>, and the prefix is stripped to get the entity id. A
     * null member name or a failed lookup is caught by runCatching and yields null.
     */
    private fun prototypeOf(event: Event): XdAbstractCustomFieldPrototype? =
            runCatching { XdAbstractCustomFieldPrototype.findById(event.memberName!!.removePrefix("field_")) }.getOrNull()

    /**
     * A property change gives one old value; the removed links are used, each turned into its
     * entity, only when there is no old value.
     */
    private fun removed(prototype: XdAbstractCustomFieldPrototype, event: Event) =
            present(prototype, event.oldPropertyValue?.let { listOf(it) } ?: event.removedLinks.map { it.toXd<XdEntity>() })

    private fun added(prototype: XdAbstractCustomFieldPrototype, event: Event) =
            present(prototype, event.newPropertyValue?.let { listOf(it) } ?: event.addedLinks.map { it.toXd<XdEntity>() })

    private fun present(prototype: XdAbstractCustomFieldPrototype, values: List<Any>) =
            values.map { prototype.type.present(it, DetalizationLevel.PRIMITIVE_NO_LOCALIZATION) }
}
