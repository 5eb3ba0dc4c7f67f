/*
 * Manages the columns of an agile board, which are tied to one single-value state or enum field
 * that the board stores as statePrototype. It picks that field, creates default columns from the
 * values the board's projects allow, and turns a column's values into an issue query. Setting a
 * different field deletes every existing column and then creates new ones through calculateStates
 * and getOrCreateColumn. The column filter, project-matching and move checks all read
 * agile.statePrototype, so with no field set they return false or throw.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.charisma.customfields.complex.common.getIssueFilteringNode
import jetbrains.charisma.customfields.complex.enumeration.singleEnumFieldType
import jetbrains.charisma.customfields.complex.state.singleStateFieldType
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.findProjectField
import jetbrains.charisma.customfields.predefined.IssueStateSuppliedField.States
import jetbrains.charisma.main.isEmpty
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.exodus.query.NodeBase
import jetbrains.mps.internationalization.runtime.LocaleUtil
import jetbrains.mps.webr.runtime.templateComponent.LogicException
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.or
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import kotlinx.dnq.query.toSet

/**
 * Limits how many columns are created when none of the allowed values matches a default state
 * name.
 */
private const val MAX_DEFAULT_COLUMNS_COUNT = 4
/**
 * These names are rendered in the default locale, so calculateStates matches values by their
 * presentation strings in that locale.
 */
val DEFAULT_VISIBLE_COLUMNS = listOf(States.OPEN, States.IN_PROGRESS, States.FIXED, States.VERIFIED).map { it.presentation(LocaleUtil.DEFAULT_LOCALE) }

/**
 * Does nothing when the board has no column field, and computes the allowed values as seen by the
 * board owner.
 */
private fun XdAgile.initColumnSettings() {
    statePrototype?.let { statePrototype ->
        val defaultStates = calculateStates(projects.toList(), statePrototype, owner)
        defaultStates.forEach {
            getOrCreateColumn(it)
        }
    }
}

fun calculateStates(projects: Iterable<XdProject>, statePrototype: XdCustomFieldPrototype, user: XdUser): Collection<String> {
    val allPossibleStates = projects.getPossibleValues(statePrototype, user)
    // Example: if the projects allow Open, Fixed and Duplicate, the columns are Open and Fixed, in
    // the projects' order. If none of them is a default name, the first four allowed values are
    // used. If no values are allowed, the result is empty.
    return allPossibleStates.intersect(DEFAULT_VISIBLE_COLUMNS).ifEmpty { allPossibleStates.take(MAX_DEFAULT_COLUMNS_COUNT) }
}

fun XdAgile.setColumnsCustomField(field: XdCustomFieldPrototype) {
    // Setting the same field again keeps the existing columns and their settings.
    if (field != statePrototype) {
        statePrototype = field
        // Columns are deleted before they are seeded again, so getOrCreateColumn cannot reuse an
        // old column.
        columnSettings.asSequence().forEach { it.delete() }
        initColumnSettings()
    }
}

fun XdAgileColumn.filterIssues(issues: XdQuery<out XdIssue>): XdQuery<XdIssue> {
    // A column with no values has no filter node, so it matches no issues, not all issues.
    return getFilterNode()?.let { issues.query(it) } ?: XdIssue.emptyQuery()
}

/**
 * Throws LogicException when the board has no column field. Throws ConstraintsValidationException
 * when the issue's project lacks the field or getValuesForIssueProject returns nothing for the
 * issue.
 */
fun XdAgileColumn.assertCanMoveIssue(issue: XdIssue) {
    val field = agile.statePrototype ?: throw LogicException(Localization.noColumnField())
    val projectCustomField: XdProjectCustomField? = issue.project.findProjectField(field)
    val customFieldName = field.presentation
    if (projectCustomField == null) {
        throw ConstraintsValidationException(UserConstraintValidationException(Localization.noColumnFieldForProject(customFieldName, issue.project.name, customFieldName, issue.project.name)))
    }
    if (getValuesForIssueProject(issue).isEmpty()) {
        val column = this.allPresentations.joinToString()
        throw ConstraintsValidationException(UserConstraintValidationException(Localization.noColumnValueForProject(column, customFieldName, issue.project.name, column)))
    }
}

fun XdAgileColumn.matchesProject(project: XdProject): Boolean {
    val field = agile.statePrototype ?: return false
    val projectField = project.findProjectField(field) ?: return false
    // True when at least one of the column's value names can be set in that project's copy of the
    // field.
    return fieldValues.asSequence().map { it.name }.any { projectField.canSetValueString(it) }
}

fun XdAgileColumn.getFilterNode(): NodeBase? {
    // ORs the filtering nodes of the values from left to right. For example, values A, B and C
    // give (A or B) or C, and a column with no values gives null.
    return fieldValues.asSequence().fold(null as NodeBase?) { result, fieldValue ->
        result?.let {
            result.or(fieldValue.getIssueFilteringNode()) ?: fieldValue.getIssueFilteringNode()
        } ?: fieldValue.getIssueFilteringNode()
    }
}

/**
 * Field prototypes that are attached to every board project and readable by the owner in each of
 * them.
 */
private val XdAgile.allProjectsFields: Iterable<XdCustomFieldPrototype>
    get() {
        val projects = this.projects.toSet()
        return XdCustomFieldPrototype.all().asIterable().filter { prototype ->
            val projectFields = prototype.instances
            // Drops a prototype that is missing from any board project. A board with no projects
            // passes this check for every prototype.
            if (!projectFields.mapDistinct(XdProjectCustomField::project).toList().containsAll(projects)) {
                return@filter false
            } else {
                // Only the field's instances in the board's own projects are checked for READ
                // access.
                return@filter projectFields.asSequence()
                        .filter { it.project in projects }
                        .all { it.isAccessible(Operation.READ, owner) }
            }
        }
    }

val XdAgile.possibleColumnFields: Iterable<XdCustomFieldPrototype>
    get() = allProjectsFields.filter { it.type.let { type -> type == singleEnumFieldType || type == singleStateFieldType } }

/**
 * Searches the values of all columns and returns the first one with this name, or null.
 */
fun XdAgile.findColumnValueForName(name: String): XdAgileColumnFieldValue? {
    return columnSettings
            .flatMapDistinct(XdAgileColumn::fieldValues)
            .filter { value ->
                value.name.eq(name)
            }.firstOrNull()
}

fun XdAgile.getColumnFieldValue(issue: XdIssue): XdField? {
    // Null when the board has no column field or when the issue's first value for it is not an
    // XdField.
    return (statePrototype?.getValues(issue) ?: return null).firstOrNull() as? XdField
}
