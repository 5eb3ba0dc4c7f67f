/*
 * Turns a sequence into a DynamicServerPage. It filters by the field query's text, sorts by its
 * ordering, skips and takes one page, and converts each item to JSON. It then derives the total,
 * the selected calculated fields, and the prev and next links. All reads run inside daoAction and
 * legacyTransactional. The links are built by adding $skip and $top parameters to the resource
 * URI.
 */
package jetbrains.jetpass.rest.api.resource

import java.net.URI
import javax.ws.rs.core.UriBuilder
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.rest.api.serialization.impl.asJSON
import jetbrains.jetpass.sequence.Sequence
import jetbrains.mps.webr.rpc.rest.json.common.runtime.OrderBy
import jetbrains.mps.webr.rpc.rest.json.common.runtime.SortOrder
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery

fun <S : Any, T> Sequence<out S>.asJSONPage(
        itemsPropertyName: String,
        resourceURI: URI,
        fieldQuery: FieldQuery,
        vararg calculatedFields: DynamicServerPage.CalculatedField<in S>): DynamicServerPage<T> {
    val query = fieldQuery.query
    val skip = fieldQuery.skip
    // A negative top means no limit, so -1 becomes null.
    val top = fieldQuery.top.let { if (it >= 0) it else null }
    val order = fieldQuery.ordering
    return daoAction {
        legacyTransactional {
            // A null or empty query leaves the sequence unfiltered.
            val queried = (if (query != null && query.isNotEmpty()) this.query(query) else this)
            val queriedSingleton = queried.isQueriedSingleton
            val sorted = queried.sort(order)
            // the iterator is kept to find out whether items remain beyond the taken page
            val iterator = (if (skip > 0) sorted.drop(skip) else sorted).iterator()
            val items = iterator.asSequence().let {
                if (top != null) it.take(top) else it
            }.map { it.asJSON<S, Any>(fieldQuery) as T }.toList()
            // For example, with 17 items, skip 10 and top 5, items 10 to 14 are taken and one
            // element is still left, so hasMore is true.
            val hasMore = iterator.hasNext()
            // The total is derived without counting when no limit applied or nothing remains,
            // unless a skip ran past the end. With 25 items, skip 20 and top 10, five items are
            // taken and the total is 25. With skip 30, the page is empty, so size() is used only
            // if "total" is selected.
            val total: Int? = when {
                top == null && (skip == 0 || items.isNotEmpty()) -> skip + items.size
                !hasMore && (skip == 0 || items.isNotEmpty()) -> skip + items.size
                fieldQuery.isSelected("total", false) -> queried.size()
                else -> null
            }
            // Only the selected fields are run, against the filtered sequence before sorting and
            // paging. With no calculated fields, the result is null.
            val calculatedFieldsWithValues: List<Pair<String, Any?>>? = calculatedFields.takeIf(Array<*>::isNotEmpty)?.filter {
                fieldQuery.isSelected(it.name, false)
            }?.map { it.name to it.execute(queried) }
            // Null results are dropped, so those fields do not appear in the JSON.
            val extensions = calculatedFieldsWithValues?.filter { (_, v) -> v != null }?.map { (k, v) -> k to v!! }?.toMap()
            DynamicServerPage<T>(
                getPrevURI(resourceURI, skip, top),
                getNextURI(resourceURI, skip, top, hasMore),
                skip,
                top,
                total,
                queriedSingleton,
                itemsPropertyName,
                items,
                extensions
            )
        }
    }
}

/**
 * The list is folded in reverse, so the first OrderBy is applied last. A sort order other than
 * ascending or descending passes null.
 */
fun <S> Sequence<out S>.sort(order: List<OrderBy>): Sequence<S> = order.asReversed().fold(this) { acc, orderBy ->
    acc.orderBy(orderBy.field, when (orderBy.sortOrder) {
        SortOrder.ASCENDING -> true
        SortOrder.DESCENDING -> false
        else -> null
    })
}

private fun getPrevURI(resourceURI: URI, skip: Int, top: Int?): String? {
    if (skip > 0) {
        val builder = resourceURI.builder()
        // With skip 25 and top 10, the link is $skip=15&$top=10. With skip 5 and top 10, it is
        // just $top=5 from the start.
        return (if (top == null || 0 >= top || top >= skip) builder.top(skip) else builder.skip(skip - top!!).top(top!!)).build().toASCIIString()
    } else {
        return null
    }
}

private fun getNextURI(resourceURI: URI, skip: Int, top: Int?, hasMore: Boolean): String? {
    // With skip 10 and top 5, the link is $skip=15&$top=5.
    if (top != null && top > 0 && hasMore) {
        val builder = resourceURI.builder()
        return builder.skip(skip + top).top(top).build().toASCIIString()
    } else {
        return null
    }
}

private fun URI.builder(): UriBuilder = UriBuilder.fromUri(this)

/**
 * The escaped dollar sign makes the parameter name the literal text $skip rather than a string
 * template.
 */
private fun UriBuilder.skip(skip: Int): UriBuilder = this.queryParam("\$skip", skip)

private fun UriBuilder.top(top: Int): UriBuilder = this.queryParam("\$top", top)
