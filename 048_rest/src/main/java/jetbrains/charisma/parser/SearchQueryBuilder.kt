/*
 * Builds a search string one term at a time: each append call turns an entity, or a field name
 * with a value, into text such as "project: DEMO", "has: -{Fix versions}" or "#Critical" and adds
 * it to a list. toQuery joins that list with single spaces. Entities are read through their
 * persistent wrappers for a login, short name, tag name, folder name or readable id. toQuery
 * leaves the list in place, so a later call returns the same terms plus any added since.
 */
package jetbrains.charisma.parser

import jetbrains.charisma.smartui.parser.search.QueryBuilder
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueFolder
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd

/** Writes a search that [SearchParser] reads: terms separated by spaces, words of several parts in braces. */
class SearchQueryBuilder : QueryBuilder {
    private val terms = ArrayList<String>()

    /**
     * Braces make a word of several parts read as one word: "In Progress" becomes "{In Progress}",
     * "a:b" becomes "{a:b}", and "DEMO" stays as it is.
     */
    private fun quote(text: String) = if (text.any { it.isWhitespace() || it in ":,#{}" }) "{$text}" else text

    /**
     * apply returns this builder, so the append calls can be chained.
     */
    private fun term(text: String): QueryBuilder = apply { terms += text }

    override fun appendBy(user: Entity) = appendPositive(IssueAttribute.REPORTER.title, user.toXd<XdUser>().login)

    override fun appendVoter(user: Entity) = appendPositive("voter", user.toXd<XdUser>().login)

    override fun appendProject(project: Entity) = appendPositive(IssueAttribute.PROJECT.title, project.toXd<XdProject>().shortName)

    override fun appendTag(tag: Entity) = appendPositive(IssueAttribute.TAG.title, tag.toXd<XdIssueTag>().name)

    override fun appendIssueFolder(folder: Entity) = appendPositive("saved search", folder.toXd<XdIssueFolder>().folderName)

    override fun appendPositiveHas(field: IField) = appendPositiveHas(field.name)

    override fun appendNegativeHas(field: IField) = appendNegativeHas(field.name)

    override fun appendLinks(issue: Entity) = appendPositive("links", issue.toXd<XdIssue>().idReadable)

    override fun appendPositiveAloneValue(value: String) = term("#" + quote(value))

    /**
     * The minus replaces the "#" here, so a value written alone is excluded rather than required.
     */
    override fun appendNegativeAloneValue(value: String) = term("-" + quote(value))

    override fun append(field: IField, value: String) = appendPositive(field.name, value)

    override fun appendPositive(field: String, value: String) = term("${quote(field)}: ${quote(value)}")

    /**
     * The minus goes before the quoted value: ("State", "In Progress") gives "State: -{In
     * Progress}".
     */
    override fun appendNegative(field: String, value: String) = term("${quote(field)}: -${quote(value)}")

    override fun appendPositiveHas(field: String) = term("has: ${quote(field)}")

    override fun appendNegativeHas(field: String) = term("has: -${quote(field)}")

    override fun toQuery(): String = terms.joinToString(" ")
}
