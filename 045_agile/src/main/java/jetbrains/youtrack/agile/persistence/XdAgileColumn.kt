package jetbrains.youtrack.agile.persistence

import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.findProjectField
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.xdChild0_1
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdParent

/** A column of a board: the values of the board's column field that it shows, its place and its WIP limit. */
class XdAgileColumn(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAgileColumn>("AgileColumn", LegacyStoreContainer)

    var agile: XdAgile by xdParent(XdAgile::columnSettings)
    var ordinal: Int by xdIntProp()
    val fieldValues: XdMutableQuery<XdAgileColumnFieldValue> by xdChildren0_N(XdAgileColumnFieldValue::column)
    var wipLimit: XdWipLimit? by xdChild0_1(XdWipLimit::column)

    /** The names of the column's values, in their order. */
    val allPresentations: List<String> get() = fieldValues.asSequence().map { it.name }.toList()

    /** A column is resolved when it has values and each of them is resolved. */
    val isResolved: Boolean get() = fieldValues.isNotEmpty && fieldValues.asSequence().all { it.isResolved() }

    /** The values of the issue's project for the column field that carry the names of this column's values. */
    fun getValuesForIssueProject(issue: XdIssue): List<XdField> {
        // Empty when the board has no column field or the issue's project lacks it.
        val projectField = issue.project.findProjectField(agile.statePrototype ?: return emptyList()) ?: return emptyList()
        // Names the project's field turns into no XdField are dropped, so the list can be shorter
        // than the column's values.
        return fieldValues.asSequence().mapNotNull { projectField.createValueFromString(it.name) as? XdField }.toList()
    }
}
