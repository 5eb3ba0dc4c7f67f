package jetbrains.jetpass.userManagement.persistence.dnq

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.queryOf

/** The query without the entity; the query itself when the entity is null. */
internal infix fun <T : XdEntity> XdQuery<T>.exclude(entity: T?): XdQuery<T> =
    if (entity == null) this else this exclude entityType.queryOf(entity)
