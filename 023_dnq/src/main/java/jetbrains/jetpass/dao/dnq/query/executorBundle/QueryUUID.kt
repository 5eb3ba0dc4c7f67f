package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.dao.dnq.query.value.QValue
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.queryOf

/**
 * The "id: X" field: the entity with the id, or one whose former ids include it.
 */
fun <XD : XdUUIDObject> XdFieldExecutorBundle<XD>.queryUUID(entityType: XdUUIDObjectNaturalEntityType<out XD>, description: String) =
    query("id", QValue.value, "$description with the given ID") { id: String ->
        @Suppress("UNCHECKED_CAST")
        val type = entityType as XdUUIDObjectNaturalEntityType<XD>
        // An id that resolves to nothing gives an empty query rather than an error, so "id: X"
        // simply matches no entity.
        type.resolve(id)?.let { type.queryOf(it) } ?: type.emptyQuery()
    }
