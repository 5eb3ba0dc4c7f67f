package jetbrains.youtrack.agile.sprint.logic

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.findProjectField
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.smartui.parser.search.SortProperty
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

/** Sprints whose issues are those of the board's projects that have the sprint's name in the board's sync field. */
internal class FieldSprintLogicImpl(agile: XdAgile, private val field: XdCustomFieldPrototype = agile.sprintSyncField!!) : AbstractSprintLogic(agile) {

    /**
     * Issues are placed by their field value; nothing is linked by hand.
     */
    override val isExplicit: Boolean get() = false

    override val sortProperties: Iterable<SortProperty> get() = emptyList()

    /** The names of the issue's values of the field; with none, the text its project shows for the empty field (the name of that sprint). */
    private fun valueNames(issue: XdIssue): List<String> = field.getValues(issue).mapNotNull { (it as? XdField)?.name }
            .ifEmpty { listOfNotNull(issue.project.findProjectField(field)?.emptyFieldText) }

    /**
     * Loads every issue of every board project and filters in memory, so the cost grows with the
     * projects' size on every call that uses it.
     */
    private fun boardIssues(): Sequence<XdIssue> =
            agile.projects.asSequence().flatMap { XdIssue.query(XdIssue::project eq it).asSequence() }

    /**
     * The issues come only from board projects, so only the name test in matchesIssue can reject
     * them.
     */
    override fun getIssues(sprint: XdSprint): XdQuery<XdIssue> =
            boardIssues().filter { matchesIssue(sprint, it) }.toList().asQuery(XdIssue)

    override fun getIssues(context: IContext): XdQuery<XdIssue> {
        // A set of the sprint names. An issue counts when any of its names is a sprint name, so an
        // issue with no value counts when a sprint is named like the empty-field text.
        val names = agile.sprints.asSequence().map { it.name }.toSet()
        return boardIssues().filter { issue -> valueNames(issue).any { it in names } }.toList().asQuery(XdIssue)
    }

    /**
     * A multi-value field can put one issue in several sprints: values Alpha and Beta give both.
     */
    override fun getIssueSprints(issue: XdIssue): XdQuery<XdSprint> {
        val names = valueNames(issue)
        return agile.sprints.asSequence().filter { it.name in names }.toList().asQuery(XdSprint)
    }

    /**
     * The project test comes first, so an issue of another project never matches, even with a
     * value named like the sprint.
     */
    override fun matchesIssue(sprint: XdSprint, issue: XdIssue): Boolean =
            agile.projects.contains(issue.project) && sprint.name in valueNames(issue)

    /** Gives the issue the project's value named like the sprint (added to the others of a multi-value field). */
    override fun addExplicitIssue(sprint: XdSprint, issue: XdIssue) {
        // The issue is left unchanged, without error, when its project's field is not bundle-based
        // or the bundle has no value named like the sprint.
        val projectField = issue.project.findProjectField(field) as? XdBundleProjectCustomField ?: return
        val value = projectField.bundle.findValue(sprint.name) ?: return
        // Multi-value: {Alpha} plus Beta gives {Alpha, Beta}, and distinct keeps a value from
        // doubling. Single value: Alpha is replaced by Beta.
        field.setValues(issue, if (field.type.isMultiValue) (field.getValues(issue) + value).distinct() else listOf(value))
    }

    override fun removeIssue(sprint: XdSprint, issue: XdIssue) {
        // Only values named like the sprint are dropped. An issue left empty then counts for the
        // sprint named like the empty-field text.
        field.setValues(issue, field.getValues(issue).filter { (it as? XdField)?.name != sprint.name })
    }

    /** The sprint named like the text that the issue's project field shows when it is empty, whatever the board's query. */
    fun getEmptyVersionSprintIgnoreQuery(issue: XdIssue): XdSprint? {
        // Null when the project has no such field or the field shows no empty text.
        val text = issue.project.findProjectField(field)?.emptyFieldText ?: return null
        return agile.findSprint(text)
    }

    /**
     * Same rule as for explicit sprints: read the board, update the issue.
     */
    override fun canChangeIssueSprint(issue: XdIssue, user: XdUser): Boolean =
            agile.isAccessible(Operation.READ, user) && issue.isAccessible(Operation.UPDATE, user)
}
