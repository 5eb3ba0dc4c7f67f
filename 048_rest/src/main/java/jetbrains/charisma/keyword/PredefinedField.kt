package jetbrains.charisma.keyword

import jetbrains.charisma.parser.IssueAttribute
import jetbrains.charisma.smartui.keyword.PredefinedFieldService
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.customfields.FieldValueRenderer
import jetbrains.youtrack.api.parser.DateGrouping
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd

/** The search field of one of the issue's own attributes (fields of one attribute are equal). */
data class PredefinedField(val attribute: IssueAttribute) : IField {
    override val name: String get() = attribute.title

    override val isPrototyped: Boolean get() = false

    override val customFieldPrototype: Entity? get() = null

    override val valueRenderer: FieldValueRenderer<Any?>? get() = null

    /** The moments of the date attributes, the authors of the comments; null for the other attributes. */
    override fun getValues(issue: Entity, meUser: Entity, grouping: DateGrouping?): Iterable<IFieldValue<*>>? {
        val xdIssue = issue.toXd<XdIssue>()
        val values: List<Any> = when (attribute) {
            IssueAttribute.CREATED -> listOf(xdIssue.created)
            IssueAttribute.UPDATED -> listOf(xdIssue.updated)
            // An issue that is not resolved gives an empty list rather than a null value.
            IssueAttribute.RESOLVED -> listOfNotNull(xdIssue.resolved)
            // Comments marked deleted are skipped. An author of several comments counts once, in
            // the order of their first comment.
            IssueAttribute.COMMENTED_BY -> xdIssue.comments.asSequence().filter { !it.deleted }.map { it.author }.distinct().toList()
            else -> return null
        }
        // Each value is wrapped on its own, so the result keeps the order and the length of the
        // list above.
        return values.map { value -> object : IFieldValue<Any> { override val fieldValue: Any = value } }
    }
}

/** The field of the users who commented on an issue. */
val predefinedFieldCommentedBy: IField = PredefinedField(IssueAttribute.COMMENTED_BY)

val predefinedFieldService = PredefinedFieldService()
