/*
 * Finds the issues that match a parsed search. RequestBuilder walks every issue and keeps those
 * that are not deleted and that IssueMatcher accepts; with secure() set, it also keeps only those
 * the user may read. IssueMatcher does its preparation once, in its constructor. It groups field
 * terms by field, splits the terms at each "or" into sub-matchers, and parses each saved-search
 * folder into a nested matcher. matches then checks the folders, the saved searches, the field
 * groups and the remaining terms, in that order, and stops at the first check that fails. Call
 * me() and secure() before issues(), because issues() reads both when it runs.
 */
package jetbrains.charisma.parser

import jetbrains.charisma.customfields.persistence.findProjectField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.persistent.xdLoggedInUserOrNull
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueFolder
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.toXd
import java.text.SimpleDateFormat
import java.util.TimeZone

/** Finds the issues that a parsed search matches. */
class RequestBuilder(private val parseResult: ParseResult, private val context: Context) {
    /**
     * When this is null, issues() uses the logged-in user instead, and that user may also be null.
     */
    private var me: XdUser? = null
    /**
     * When set, the filter requires a non-null user, so a search with no user at all finds
     * nothing.
     */
    private var secure = false

    /** The user that "me" stands for; by default the logged-in user. */
    fun me(user: Entity): RequestBuilder = apply { me = user.toXd() }

    /** Only issues the user may read. */
    fun secure(): RequestBuilder = apply { secure = true }

    /**
     * Scans every issue rather than querying by field. The result is collected into a list, so
     * iterating it again does not run the matcher again.
     */
    fun issues(): Iterable<Entity> {
        val user = me ?: xdLoggedInUserOrNull
        // The matcher is built on each call, so its "me" is the user resolved just above.
        val matcher = IssueMatcher(parseResult, user, context)
        return XdIssue.all().asSequence()
                .filter { !it.isDeleted && matcher.matches(it) }
                .filter { !secure || user != null && it.isAccessible(Operation.READ, user) }
                .map { it.entity }.toList()
    }
}

class RequestBuilderFactory {
    fun newRequestBuilder(parseResult: ParseResult, context: Context) = RequestBuilder(parseResult, context)
}

val requestBuilderFactory = RequestBuilderFactory()

/** Whether an issue matches each term of a search: values of one field are alternatives, other terms all must hold. */
class IssueMatcher(private val parseResult: ParseResult, private val me: XdUser?, private val context: Context = Context()) {
    // Project and tag folders restrict the issue. Saved-search folders are matched through
    // savedQueries. Folders of any other kind add no condition.
    private val folders = parseResult.folders.map { it.toXd<XdIssueFolder>() }
    // The key is the attribute title, then the prototype name, then the written name, so that
    // every alias of an attribute falls into one group. For example, "State: Open State: Fixed"
    // forms a single group, and either value is enough.
    private val fieldGroups = parseResult.terms.filterIsInstance<FieldTerm>().groupBy { it.field.attribute?.title ?: it.field.prototype?.name ?: it.field.name }
    // Sort terms play no part in matching. Or terms stay in this list but fall to the else branch.
    private val others = parseResult.terms.filter { it !is FieldTerm && it !is SortTerm }
    // Each saved query is parsed with no folders and a fresh Context. The issue must match it as
    // well.
    private val savedQueries = folders.filterIsInstance<XdSavedQuery>().map {
        IssueMatcher(SearchParser().parse(null, it.query, Context()), me)
    }

    /** The sides of "or", each matched on its own. */
    private val alternatives: List<IssueMatcher>? = if (parseResult.terms.none { it is OrTerm }) null else
        parseResult.terms.fold(listOf(emptyList<Term>())) { groups, term -> if (term is OrTerm) groups + listOf(emptyList()) else groups.dropLast(1) + listOf(groups.last() + term) }
                .map { IssueMatcher(ParseResult(parseResult.query, parseResult.folders, it), me, context) }

    // For terms [A, B, or, C], the fold gives sides [[A, B], [C]], and the issue matches if A and
    // B hold or if C holds. Each side keeps the same folders. An empty side, such as one from two
    // "or" in a row, has only the folder checks.
    fun matches(issue: XdIssue): Boolean {
        // When "or" is present, the sides decide alone, and the checks below are not reached for
        // this matcher.
        alternatives?.let { sides -> return sides.any { it.matches(issue) } }
        // Every project folder and every tag folder must hold, so two different project folders
        // exclude every issue.
        if (folders.any { f ->
                    when (f) {
                        is XdProject -> issue.project != f
                        is XdIssueTag -> !issue.tags.contains(f)
                        else -> false
                    }
                }) return false
        if (savedQueries.any { !it.matches(issue) }) return false
        // In each group, at least one term must have at least one matching value. A term with no
        // values therefore fails its group: "State:" on its own matches nothing.
        if (fieldGroups.values.any { group -> group.none { term -> term.values.any { v -> matchesField(issue, term.field, v.text) } } }) return false
        // An unknown field always fails the search. A has-spec with an unknown field also fails.
        // For "-field", != negative inverts the test.
        return others.all { term ->
            when (term) {
                is HashTerm -> matchesHash(issue, term.value.text)
                is IdTerm -> issue.entity == term.issue
                is TextTerm -> containsText(issue, term.text)
                is UnknownFieldTerm -> false
                is HasTerm -> term.fields.all { it.field != null && matchesHas(issue, it.field) != it.negative }
                else -> true
            }
        }
    }

    // Case-insensitive substring search in the summary, the description and every comment that is
    // not deleted.
    private fun containsText(issue: XdIssue, text: String): Boolean =
            issue.summary.orEmpty().contains(text, true) || issue.description.orEmpty().contains(text, true) ||
                    issue.comments.asSequence().any { !it.deleted && it.text.orEmpty().contains(text, true) }

    // "me" matches only when the matcher has a user. Any value is also compared with the login,
    // ignoring case.
    private fun userMatches(user: XdUser?, value: String): Boolean =
            user != null && (value.equals("me", true) && user == me || user.login.equals(value, true))

    /** Whether the issue has a value of the field. */
    private fun matchesHas(issue: XdIssue, field: SearchField): Boolean {
        // Without a user, a base field counts as having no value, whatever the issue holds.
        field.baseField?.let { base -> return me != null && base.matchesHasField(issue.entity, context, me.entity) == true }
        field.prototype?.let { return it.getValues(issue).isNotEmpty() }
        return when (field.attribute) {
            IssueAttribute.DESCRIPTION -> !issue.description.isNullOrEmpty()
            IssueAttribute.RESOLVED -> issue.resolved != null
            // Only visible tags count, in line with the TAG branch of matchesField.
            IssueAttribute.TAG -> issue.tags.asSequence().any { it.isVisible() }
            else -> true
        }
    }

    // Interpretation order: a base field first, then an issue attribute, and otherwise the field's
    // custom prototype, which must then be present.
    fun matchesField(issue: XdIssue, field: SearchField, value: String): Boolean {
        // The text is first resolved to the field's values; the issue matches if any of those
        // values matches it.
        field.baseField?.let { base ->
            return base.findValues(value, context, null).any { base.matchesIssue(issue.entity, it, context, me?.entity) }
        }
        val attribute = field.attribute
        if (attribute != null) {
            return when (attribute) {
                IssueAttribute.PROJECT -> issue.project.shortName.equals(value, true) || issue.project.name.equals(value, true)
                IssueAttribute.SUMMARY -> issue.summary.orEmpty().contains(value, true)
                IssueAttribute.DESCRIPTION -> issue.description.orEmpty().contains(value, true)
                IssueAttribute.REPORTER -> userMatches(issue.reporter, value)
                IssueAttribute.UPDATER -> userMatches(issue.updatedBy, value)
                IssueAttribute.TAG -> issue.tags.asSequence().any { it.name.equals(value, true) && it.isVisible() }
                // Dates are compared as UTC days in the form yyyy-MM-dd; see sameDay.
                IssueAttribute.CREATED -> sameDay(issue.created, value)
                IssueAttribute.UPDATED -> sameDay(issue.updated, value)
                IssueAttribute.RESOLVED -> issue.resolved?.let { sameDay(it, value) } ?: false
                IssueAttribute.ISSUE_ID -> issue.idReadable.equals(value, true)
                // An exact text comparison: "3" matches three votes, but "03" and "3.0" do not.
                IssueAttribute.VOTES -> issue.votes.toString() == value
                IssueAttribute.COMMENTED_BY -> issue.comments.asSequence().any { !it.deleted && userMatches(it.author, value) }
            }
        }
        return matchesCustomField(issue, field.prototype!!, value)
    }

    private fun matchesCustomField(issue: XdIssue, prototype: XdCustomFieldPrototype, value: String): Boolean {
        // A field that is not attached to the issue's project never matches, not even "-".
        val projectField = issue.project.findProjectField(prototype) ?: return false
        val values = prototype.getValues(issue)
        // For a single-state field, "Resolved" and "Unresolved" test the state's isResolved flag,
        // and an issue with no state counts as unresolved. Any other value falls through to the
        // plain comparison below.
        if (prototype.typeName == "state[1]") {
            val state = values.firstOrNull() as? jetbrains.charisma.customfields.persistence.fields.XdState
            if (value.equals("Unresolved", true)) return state?.isResolved != true
            if (value.equals("Resolved", true)) return state?.isResolved == true
        }
        if (values.isEmpty()) {
            // An empty field matches "-" or the project field's configured empty-field text,
            // ignoring case.
            return value == "-" || projectField.emptyFieldText?.equals(value, true) == true
        }
        // User values go through userMatches, so "me" works. Other values are compared with their
        // unlocalised presentation, ignoring case.
        return values.any { v ->
            if (v is XdUser) userMatches(v, value)
            else prototype.type.present(v, DetalizationLevel.PRIMITIVE_NO_LOCALIZATION).equals(value, true)
        }
    }

    // Checked in this order: "me" as reporter or assignee; Resolved or Unresolved by the resolved
    // time, not by the state; the project short name; then every custom field prototype.
    private fun matchesHash(issue: XdIssue, value: String): Boolean {
        if (value.equals("me", true)) {
            return issue.reporter == me || issue.project.let { p ->
                jetbrains.charisma.customfields.predefined.issueAssignee.getProjectField(p)?.prototype?.getValues(issue)?.any { it == me } == true
            }
        }
        if (value.equals("Unresolved", true)) return issue.resolved == null
        if (value.equals("Resolved", true)) return issue.resolved != null
        if (issue.project.shortName.equals(value, true)) return true
        // Tries every prototype in the system. matchesCustomField rejects any prototype that is
        // not in the issue's project.
        return XdCustomFieldPrototype.all().asSequence().any { matchesCustomField(issue, it, value) }
    }

    private fun sameDay(time: Long, value: String): Boolean {
        // Example: a time of 0 formats to "1970-01-01". The value is only trimmed, so any other
        // date form never matches.
        val format = SimpleDateFormat("yyyy-MM-dd").apply { timeZone = TimeZone.getTimeZone("UTC") }
        return format.format(java.util.Date(time)) == value.trim()
    }
}
