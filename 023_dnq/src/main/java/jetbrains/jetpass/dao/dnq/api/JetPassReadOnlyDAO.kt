package jetbrains.jetpass.dao.dnq.api

import jetbrains.gap.filter.query.FilterQuery
import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.dao.api.DAO
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.dnq.api.security.Security
import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.dao.query.QueryAssistProvider
import jetbrains.jetpass.sequence.Sequence
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

/**
 * Reads the items of one entity type: finds an entity by id, wraps it into an item of the API,
 * lists all items the principal may read and answers queries in the filter language.
 */
abstract class JetPassReadOnlyDAO<I : IdItem, XD : XdEntity>(val container: JetPassDAOContainer) : DAO<I>, QueryAssistProvider {

    abstract val entityType: XdEntityType<out XD>

    abstract val apiType: Class<I>

    abstract val security: Security<XD>

    abstract val queryExecutor: QueryExecutor<XD>

    /**
     * The fields that name an item in a refusal, e.g. its name; the id by default.
     */
    open val keyFields: Map<String, (I) -> Any?>
        get() = mapOf("id" to { item: I -> item.id })

    abstract fun wrapEntity(xd: XD): I

    abstract fun resolveOrNull(id: String): XD?

    /**
     * The entity of an item, found by the item's id.
     */
    open fun resolveOrNull(item: I): XD? = item.id?.let { resolveOrNull(it) }

    /**
     * The entity with the id, which the principal must be able to read, and in update mode also
     * to update.
     */
    fun resolve(id: String?, updateMode: Boolean = false): XD {
        // A null id, an unknown id and a null from canReadOrNull all end in the same not-found
        // error.
        val xd = id?.let { resolveOrNull(it) }?.canReadOrNull(this)
            ?: throw ItemNotFoundException(apiType.simpleName, id)
        // Update rights are checked only after read access passed, so an unreadable entity is
        // reported as not found rather than as not updatable.
        if (updateMode) {
            xd.checkUpdatable(this)
        }
        return xd
    }

    override fun get(id: String?): I? {
        // A null id gives null without opening a transaction. An unknown id also gives null rather
        // than an error.
        return id?.let { daoTransaction(container) { resolveOrNull(id)?.wrapIfCanReadOrNull(this) } }
    }

    override fun getAllItems(): Sequence<I> = daoTransaction(container) {
        entityType.all().toSequence(this)
    }

    /**
     * The filter is parsed and eval runs inside one transaction, so eval may read entities.
     */
    override fun <T> evalWithQueryAssist(query: String, eval: (FilterQuery) -> T): T = daoTransaction(container) {
        eval(queryExecutor.parse(query).filterQuery)
    }
}
