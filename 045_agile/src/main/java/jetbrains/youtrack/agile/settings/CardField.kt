/*
 * Exposes a card field of an Agile's card settings as a REST entity backed by XdCardField. It
 * links back to its owning CardSettings, holds a presentation and a custom field, and copies both
 * links from an incoming entity on update.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.customfields.rest.CustomField
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.agile.persistence.card.XdCardField
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.helpers.directed_enum
import jetbrains.youtrack.gaprest.db.helpers.parent_many_wrapper
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.gaprest.db.util.applyLink
import kotlinx.dnq.toXd

open class CardField : XdDatabaseEntity() {
    /**
     * Resolved through CardSettings.fields, so this back-link and that collection describe the
     * same ownership.
     */
    var parent : CardSettings? by nullableDelegate { parent_many_wrapper<CardSettings, CardField>(CardSettings::class.java, CardSettings::fields) }

    var presentation : CardFieldPresentation? by directed_enum(CardFieldPresentation::class)

    var field : CustomField? by directed(CustomField::class)

    override val xdEntity: XdCardField get() = entity.toXd<XdCardField>()

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        // Base data is applied first, and then each link is copied from that.
        applyLink(that, CardField::presentation)
        applyLink(that, CardField::field)
    }
}
