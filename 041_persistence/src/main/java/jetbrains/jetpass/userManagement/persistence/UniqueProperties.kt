package jetbrains.jetpass.userManagement.persistence

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.exceptions.UniqueIndexViolationException
import kotlinx.dnq.XdModel
import kotlinx.dnq.simple.XdSimplePropertyMeta

/** The store keeps no index of unique values (it compares them at each flush), so there is none to drop. */
@Suppress("UNUSED_PARAMETER")
fun removeUniquePropertyIndexes(store: TransientEntityStore) {
}

/** Checks that the values of each unique property of the model (ignoring case) are unique again, as after data came in around the checks. */
fun initUniqueProperties(store: TransientEntityStore) = store.transactional(readonly = true) { session ->
    XdModel.hierarchy.values.forEach { node ->
        node.ownProperties.values.filterIsInstance<XdSimplePropertyMeta>().filter { it.unique }.forEach { meta ->
            val seen = HashSet<Any>()
            // Reads every entity of the type in one read-only transaction; those without the
            // property are skipped, so any number of them may leave it unset.
            session.getAll(node.entityType.entityType).forEach { entity ->
                val value = entity.getProperty(meta.dbName) ?: return@forEach
                // Strings compare in lower case, so "Admin" and "admin" count as one value; other
                // values compare as they are.
                if (!seen.add(if (value is String) value.lowercase() else value)) {
                    throw UniqueIndexViolationException(entity as TransientEntity, meta.dbName, value)
                }
            }
        }
    }
}
