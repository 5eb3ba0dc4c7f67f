/*
 * Exposes an Agile's card settings as a secured REST entity backed by XdCardSettings. It owns
 * CardField children, rebuilds their list from incoming data on update, and leaves access checks
 * to the owning Agile.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.applyCollection
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.agile.persistence.card.XdCardSettings
import jetbrains.youtrack.gaprest.db.helpers.child_many
import jetbrains.youtrack.gaprest.db.helpers.parent_wrapper
import jetbrains.youtrack.gaprest.db.util.XdDatabaseEntity
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.db.util.saveChild
import kotlinx.dnq.toXd

open class CardSettings : XdDatabaseEntity(), Secured {
    var parent: Agile? by nullableDelegate { parent_wrapper<Agile, CardSettings>(Agile::class.java, Agile::cardSettings) }

    /**
     * Children point back here through CardField.parent.
     */
    var fields: Collection<CardField> by child_many(CardField::class, CardField::parent)

    override val xdEntity: XdCardSettings get() = entity.toXd<XdCardSettings>()

    override fun updateFrom(that : Entity) {
        super.updateFrom(that)
        applyCollection(that, CardSettings::fields) {
            // update known fields, save new ones as children, keep the given order
            return@applyCollection it.fields.map { e ->
                if (e.provides((CardField::id))) {
                    // A provided id marks a stored field: find loads it, and updateFrom copies the
                    // incoming presentation and field into it.
                    e.find().apply { updateFrom(e) }
                } else {
                    // With no id, the element is saved as a child through CardSettings::fields.
                    e.saveChild(this, CardSettings::fields)
                }
            }
        }
    }

    /**
     * With no parent Agile, both checks return false, so access and updates are denied.
     */
    override fun canAccess() = parent?.canAccess() ?: false
    override fun canUpdate() = parent?.canUpdate() ?: false
}
