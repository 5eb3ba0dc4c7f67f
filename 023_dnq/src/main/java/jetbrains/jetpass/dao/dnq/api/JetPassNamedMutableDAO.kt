/*
 * Adds lookup by name to a mutable DAO. Each subclass gives a filter for the entities with a name,
 * and both lookups query the entity type with it inside a DAO transaction.
 */
package jetbrains.jetpass.dao.dnq.api

import jetbrains.exodus.query.NodeBase
import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.dao.api.NamedDAO
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import kotlinx.dnq.query.query

/**
 * A DAO whose items have a name to be found by.
 */
abstract class JetPassNamedMutableDAO<I : IdItem, XD : XdUUIDObject>(container: JetPassDAOContainer) :
    JetPassMutableDAO<I, XD>(container), NamedDAO<I> {

    /**
     * The entities with the name.
     */
    abstract fun nameFilter(name: String): NodeBase

    override fun getByName(name: String): Sequence<I> = daoTransaction(container) {
        entityType.query(nameFilter(name)).toSequence(this)
    }

    /**
     * Builds the same sequence as getByName and takes its first item, or null when nothing
     * matches.
     */
    override fun getFirstByName(name: String): I? = daoTransaction(container) {
        entityType.query(nameFilter(name)).toSequence(this).firstOrNull()
    }
}
