package jetbrains.youtrack.gaprest.db.util

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence

/** The stored entity of a typed entity; any other value as it is. */
fun fromXdEntity(value: Any?): Any? = if (value is XdEntity) value.entity else value

/**
 * Each call to iterator starts a new pass over the query.
 */
fun <T : XdEntity> XdQuery<T>.asIterable(): Iterable<T> = Iterable { asSequence().iterator() }
