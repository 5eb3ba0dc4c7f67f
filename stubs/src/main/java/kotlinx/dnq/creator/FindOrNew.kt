// Stand-in for the entity store library's findOrNew: the first entity of a query, or a new one.
@file:JvmName("FindOrNew")
package kotlinx.dnq.creator

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.firstOrNull

fun <T : XdEntity> XdEntityType<T>.findOrNew(findQuery: XdQuery<T>, init: T.() -> Unit): T = findQuery.firstOrNull() ?: new(init)
