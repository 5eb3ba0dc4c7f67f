/*
 * Declares a chained writer of search queries: each append call adds one term and returns a
 * builder to call next, and toQuery gives the text at the end.
 */
package jetbrains.charisma.smartui.parser.search

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IField

/** Writes a search query term by term. */
interface QueryBuilder {
    fun appendBy(user: Entity): QueryBuilder

    fun appendVoter(user: Entity): QueryBuilder

    fun appendProject(project: Entity): QueryBuilder

    fun appendTag(tag: Entity): QueryBuilder

    fun appendIssueFolder(folder: Entity): QueryBuilder

    fun appendPositiveHas(field: IField): QueryBuilder

    fun appendNegativeHas(field: IField): QueryBuilder

    fun appendLinks(issue: Entity): QueryBuilder

    fun appendPositiveAloneValue(value: String): QueryBuilder

    fun appendNegativeAloneValue(value: String): QueryBuilder

    /**
     * The field is given either as an IField or by its name as a String.
     */
    fun append(field: IField, value: String): QueryBuilder

    fun appendPositive(field: String, value: String): QueryBuilder

    fun appendNegative(field: String, value: String): QueryBuilder

    fun appendPositiveHas(field: String): QueryBuilder

    fun appendNegativeHas(field: String): QueryBuilder

    /**
     * Called after the appends; gives the query they built.
     */
    fun toQuery(): String
}
