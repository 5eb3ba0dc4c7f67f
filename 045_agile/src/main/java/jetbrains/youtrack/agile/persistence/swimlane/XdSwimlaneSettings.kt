/*
 * Holds a board's persisted swimlane configuration, owned by its parent XdAgile, with subclasses
 * supplying the filter field, the selected string values, the query and the swimlane ordering.
 * Before each flush of an enabled setting on a CategorizedCustomField, it drops stored values the
 * board no longer offers for that field.
 */
package jetbrains.youtrack.agile.persistence.swimlane

import jetbrains.charisma.customfields.complex.common.parser.CategorizedCustomField
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.getPossibleValues
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdParent

abstract class XdSwimlaneSettings(entity: Entity) : XdEntity(entity) {

    companion object : XdNaturalEntityType<XdSwimlaneSettings>("SwimlaneSettings", LegacyStoreContainer) {
        val NO_SWIMLANE_ID = -1L
    }

    var parent by xdParent<XdSwimlaneSettings, XdAgile>(XdAgile::swimlaneSettings)
    var enabled by xdBooleanProp()

    /**
     * Throws NullPointerException when the subclass returns null, so use filterFieldNullable where
     * a missing field is possible.
     */
    val filterField: IField get() = filterFieldNullable!!
    protected abstract val filterFieldNullable: IField?

    abstract var stringValues: Iterable<String>

    override fun beforeFlush() {
        val state = filterFieldNullable
        if (enabled && (state is CategorizedCustomField)) {
            val current = stringValues
            val possible = parent.getPossibleValues(state)
            // Example: current {A, B, C} with possible {A, C} gives valuesToRemove {B}, and
            // stringValues becomes {A, C}; the setter runs only when at least one value is stale.
            val valuesToRemove = current - possible
            if (!valuesToRemove.isEmpty()) {
                stringValues = current.intersect(possible)
            }
        }
    }

    abstract val filterSwimlanesQuery: String

    abstract fun getSortedSwimlaneIds(sprint: XdSprint): Iterable<Long>

    abstract val settingsLogic: SwimlaneSettingsLogic
}
