/*
 * Builds name suggestions for one entity type. Callers register string properties with byProperty,
 * optionally set the description, group, icon, distinct, sort and readability hooks, then call
 * suggest. For each property in registration order, suggest narrows the base query, keeps entities
 * whose value contains the typed text ignoring case, and turns them into NameOption entries
 * carrying the match position. The per-property sequences are concatenated, and their mapping runs
 * lazily as the returned Iterable is iterated.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.gap.filter.query.context.NameOption
import jetbrains.jetpass.userManagement.persistence.text.processor.Tokenizer
import kotlin.reflect.KProperty1
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.not
import kotlinx.dnq.query.query
import kotlinx.dnq.query.startsWith
import kotlinx.dnq.util.getDBName

/**
 * getOptionEntities is invoked again for each registered property on every suggest call, so it
 * supplies the base query once per property.
 */
class SuggestBuilder<E : XdEntity>(val entityType: XdEntityType<E>,
                                   val getOptionEntities: () -> XdQuery<E>) {
    val properties = ArrayList<KProperty1<E, String>>()
    var description: String? = null
    var group: String? = null
    var getIcon: (E.() -> String?)? = null
    /**
     * Takes effect only while getIcon is null.
     */
    var distinct = false
    var sort: (XdQuery<E>.() -> XdQuery<E>)? = null
    var filterIsReadable: (XdQuery<E>.() -> XdQuery<E>)? = null
    var matchTextTokenizer = Tokenizer.SPACE_TOKENIZER

    fun byProperty(property: KProperty1<E, String>) {
        properties += property
    }

    /**
     * With empty text, every non-null value matches at index 0, because indexOf of an empty string
     * returns 0.
     */
    infix fun suggest(matchedText: String): Iterable<NameOption> {
        return properties.fold<KProperty1<E, String>, Sequence<NameOption>>(emptySequence()) { accumulator, property ->
            val matches: XdQuery<E> =
                    if (matchedText.isNotEmpty()) {
                        // use the full-text index when the entity type has one, otherwise match by prefix
                        if (textProcessor.hasIndexFor(entityType)) {
                            getOptionEntities() intersect textProcessor.find(
                                    entityType,
                                    matchedText,
                                    true,
                                    matchTextTokenizer
                            )
                        } else {
                            getOptionEntities().query(
                                property.getDBName(entityType).startsWith(matchedText)
                            )
                        }
                    } else {
                        getOptionEntities().query(
                            not(eq(property.getDBName(entityType), null))
                        )
                    }
            // The readability filter runs before sorting, and a null hook leaves the query
            // unchanged.
            val optionEntities = (filterIsReadable?.invoke(matches) ?: matches).let { sort?.invoke(it) ?: it }
            val cur = optionEntities.asSequence().mapNotNull { entity ->
                val value = property.get(entity)
                if (value != null) {
                    // Rechecks the match in memory and records its position: for example, text
                    // "al" in "Sally" gives index 1. Values not containing the text are dropped.
                    val index = value.indexOf(matchedText, ignoreCase = true)
                    if (index >= 0) {
                        Triple(entity, value, index)
                    } else {
                        null
                    }
                } else {
                    null
                }
            }.let {
                // Keeps the first entity for each value in query order, and is skipped whenever an
                // icon getter is set.
                if (distinct && getIcon == null) {
                    it.distinctBy { (_, value, _) -> value }
                } else {
                    it
                }
            }.map { (entity, value, index) ->
                NameOption(
                        value,
                        description ?: property.name,
                        index,
                        group,
                        getIcon?.invoke(entity)
                )
            }
            // Appends in property order, so an entity matching several properties yields one
            // option per property.
            accumulator + cur
        }.asIterable()
    }
}
