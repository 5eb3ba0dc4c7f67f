/*
 * Wraps a persistent entity and its DAO container as an API item, so that equality, hashing and
 * alias lookup all run inside daoTransaction on the container. Subclasses can override isFull. The
 * protected transaction overloads then return a fallback value instead of evaluating when a full
 * read is required and the item is not full.
 */
package jetbrains.jetpass.dao.dnq.api

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.sequence.impl.EmptySequence
import jetbrains.jetpass.sequence.impl.ListSequence
import jetbrains.jetpass.userManagement.persistence.dnq.XdHistoryUUID
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

/**
 * Jackson ignores the xd and container properties, so the raw entity and DAO container stay out of
 * JSON.
 */
@JsonIgnoreProperties("xd", "container")
abstract class JetPassIdItem<out XD : XdEntity>(val xd: XD, val container: JetPassDAOContainer) : IdItem {

    open val isFull: Boolean
        get() = true

    /**
     * Two wrappers are equal when their entities are equal, whatever their concrete subclasses.
     * The cast is unchecked because only xd is compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is JetPassIdItem<*>) return false

        return transaction {
            @Suppress("UNCHECKED_CAST")
            xd == (other as JetPassIdItem<XD>).xd
        }
    }

    /**
     * Hashes only the entity, which matches equals.
     */
    override fun hashCode(): Int {
        return transaction { xd.hashCode() }
    }

    @Deprecated("")
    override fun getAliasIds(): ListSequence<String> {
        return transaction {
            // Aliases are the XdHistoryUUID records whose parent is this entity, turned into a
            // list inside the transaction.
            ListSequence(
                XdHistoryUUID.query(XdHistoryUUID::parent eq xd).asSequence().map { it.uuid  }.toList()
            )
        }
    }

    override fun getAliases(): ListSequence<JetPassAlias> {
        return transaction {
            ListSequence(
                XdHistoryUUID.query(XdHistoryUUID::parent eq xd).asSequence().map { JetPassAlias(it) }.toList())
        }
    }

    fun <T> transaction(eval: (TransientStoreSession) -> T): T {
        return daoTransaction(container, false, eval)
    }

    /**
     * This Sequence variant falls back to EmptySequence.
     */
    protected fun <E> transaction(isFullReadRequired: Boolean, eval: (TransientStoreSession) -> Sequence<E>): Sequence<E> {
        return transaction(isFullReadRequired, EmptySequence, eval)
    }

    // Returns cantReadValue instead of evaluating when a full read is required but this item is not full
    protected fun <T> transaction(isFullReadRequired: Boolean, cantReadValue: T, eval: (TransientStoreSession) -> T): T {
        return daoTransaction(container, false) {
            if (isFullReadRequired && !isFull) cantReadValue else eval(it)
        }
    }
}
