/*
 * Keeps one value of a bundle as a store entity: its name, texts, position and colour index, and a
 * link to the bundle whose children it is. The colour index picks a background and foreground pair
 * from a fixed table.
 */
package jetbrains.charisma.customfields.persistence.fields

import jetbrains.charisma.customfields.rendering.FieldColor
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.TrackerStore
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/** A value of a bundle. */
abstract class XdField(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdField>(TrackerStore) {
        /**
         * Each pair is background to foreground, and index 0 is the pair with no colours.
         */
        private val colors = listOf(null to null, "#e6f6cf" to "#4da400", "#fed74a" to "#444", "#e30000" to "#fff",
                "#8d5100" to "#fff", "#0070e4" to "#fff", "#b5b5b5" to "#444")
    }

    var name by xdRequiredStringProp(trimmed = true)
    var description by xdStringProp()
    var ordinal by xdIntProp()
    var colorIndex by xdIntProp()
    var localizedName by xdStringProp()
    var bundle: XdBundle<*>? by xdLink0_1(XdBundle<*>::children)

    /** Whether the value may be shown under a localized name; values that name a choice (enums, states) may. */
    open fun canBeLocalized() = false

    /**
     * An index outside the table, a negative one included, gives FieldColor.NONE.
     */
    val color: FieldColor
        get() = colors.getOrNull(colorIndex)?.let { FieldColor(it.first, it.second) } ?: FieldColor.NONE
}
