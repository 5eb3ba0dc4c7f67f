/*
 * Persists one field shown on agile cards. It is a child of a card settings entity, points to a
 * custom field prototype, and picks one presentation value. All three links are required to be
 * set.
 */
package jetbrains.youtrack.agile.persistence.card

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdParent

class XdCardField(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdCardField>("CardField", LegacyStoreContainer) {
        // presentation defaults to FULL_NAME; the caller's init may override it
        override fun new(init: XdCardField.() -> Unit): XdCardField {
            return super.new {
                presentation = XdCardFieldPresentation.FULL_NAME
                init()
            }
        }
    }

    /**
     * Required link. Because of FAIL, deleting a prototype that a card field still references is
     * rejected rather than cascading or clearing the link.
     */
    var field: XdCustomFieldPrototype by xdLink1(XdCustomFieldPrototype, onDelete = OnDeletePolicy.FAIL)
    /**
     * This is the child end of the settings' fields aggregation, so each card field has one owning
     * settings entity.
     */
    var parent: XdCardSettings by xdParent(XdCardSettings::fields)
    var presentation: XdCardFieldPresentation by xdLink1(XdCardFieldPresentation)
}
