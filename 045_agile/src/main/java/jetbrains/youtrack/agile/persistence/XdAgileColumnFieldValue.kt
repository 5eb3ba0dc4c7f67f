/*
 * Stores one field value belonging to an agile board column. The value takes its custom field from
 * the board's state prototype and its projects from the board's projects. Before flush it rejects
 * a name already used by another value in any column of the same board. isResolved is true only
 * for the single state type when every linked field is a resolved XdState.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.charisma.customfields.complex.common.XdFieldValue
import jetbrains.charisma.customfields.complex.state.singleStateFieldType
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.util.getSafe
import kotlinx.dnq.xdParent

open class XdAgileColumnFieldValue(entity: Entity) : XdFieldValue(entity) {
    var column: XdAgileColumn by xdParent(XdAgileColumn::fieldValues)

    companion object : XdNaturalEntityType<XdAgileColumnFieldValue>("AgileColumnFieldValue", LegacyStoreContainer)

    override fun beforeFlush() {
        super.beforeFlush()
        // The uniqueness check is skipped while the column has no agile, since the board defines
        // the scope.
        if (column.getSafe(XdAgileColumn::agile) == null) return
        // value names must be unique across all columns of the agile board
        if (column.agile.columnSettings.asIterable().flatMap { it.fieldValues.asIterable() }.any { it != this && it.name == this.name }) {
            throw constrainsValidationException("Name should be unique for agile ${column.agile.xdId}")
        }
    }

    override val customField: XdCustomFieldPrototype
        get() = column.agile.statePrototype!!

    fun isResolved(): Boolean {
        if (customField.type != singleStateFieldType) return false
        // all on an empty fields set yields true, so a value with no linked fields counts as
        // resolved.
        return fields.asIterable().all { it is XdState && it.isResolved }
    }

    override val projects: XdQuery<XdProject>
        get() = column.agile.projects

    /**
     * Only name and column are set on the new entity; linked fields are not copied here.
     */
    fun clone(): XdAgileColumnFieldValue = new {
        name = this@XdAgileColumnFieldValue.name
        column = this@XdAgileColumnFieldValue.column
    }
}
