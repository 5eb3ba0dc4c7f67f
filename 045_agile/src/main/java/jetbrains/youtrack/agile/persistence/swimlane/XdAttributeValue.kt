package jetbrains.youtrack.agile.persistence.swimlane

import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp

/** One swimlane of attribute-based swimlanes: a value of the settings' field, by name. */
class XdAttributeValue(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAttributeValue>("AttributeValue", LegacyStoreContainer)

    var name by xdRequiredStringProp()
    var parent: XdAttributeBasedSwimlaneSettings by xdParent(XdAttributeBasedSwimlaneSettings::values)

    /** Whether the field's value (a bundle value, a user, a project or plain text) has this name. */
    fun matches(fieldValue: Any?): Boolean = when (fieldValue) {
        /**
         * null never matches. XdField and XdUser are checked before XdEntity, so they compare by
         * name or login only. Another XdEntity compares by shortName or name, a raw Entity also by
         * login, and anything else by toString.
         */
        null -> false
        is XdField -> fieldValue.name == name
        is XdUser -> fieldValue.login == name
        is XdEntity -> fieldValue.entity.getProperty("shortName") == name || fieldValue.entity.getProperty("name") == name
        is Entity -> fieldValue.getProperty("login") == name || fieldValue.getProperty("shortName") == name || fieldValue.getProperty("name") == name
        else -> fieldValue.toString() == name
    }
}
