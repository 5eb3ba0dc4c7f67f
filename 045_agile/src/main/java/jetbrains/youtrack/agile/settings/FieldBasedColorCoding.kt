/*
 * Provides the REST entity for field-based colour coding, adding a prototype link to the common
 * colour coding.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.customfields.rest.CustomField
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.agile.persistence.color.XdFieldBasedColorCoding
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.applyLink
import kotlinx.dnq.toXd

/** Cards coloured by the values of a field. */
@RestPublic
open class FieldBasedColorCoding : ColorCoding() {
    override val xdEntity: XdFieldBasedColorCoding get() = entity.toXd()

    var prototype: CustomField? by directed(CustomField::class)

    override fun updateFrom(that: Entity) {
        // Applies the common colour coding properties first, then copies the prototype link from
        // the incoming entity.
        super.updateFrom(that)
        applyLink(that, FieldBasedColorCoding::prototype)
    }
}
