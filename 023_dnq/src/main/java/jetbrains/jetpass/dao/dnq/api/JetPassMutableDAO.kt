/*
 * Adds create, update and delete to the read-only DAO, each running its work through
 * daoTransaction with a flag that chooses whether a new transaction is opened. Create and update
 * reject a null item before any transaction. Creation checks canCreate, builds the entity, fills
 * it through updateEntity, runs the onEntityCreated hook, flushes the session and wraps the
 * entity. Deletion checks the target and resolves an optional successor, and deleteEntity falls
 * back to getDefaultSuccessor when none is given.
 */
package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.Listener
import jetbrains.jetpass.dao.api.MutableDAO
import jetbrains.jetpass.service.api.builtin.BuiltinOperation
import jetbrains.jetpass.userManagement.persistence.dnq.XdMergeAction
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

abstract class JetPassMutableDAO<I : IdItem, XD : XdUUIDObject>(container: JetPassDAOContainer) :
    JetPassReadOnlyDAO<I, XD>(container),
    MutableDAO<I>,
    JetPassUpdatable<I, XD>,
    JetPassObservableDAO<I, XD> {

    /**
     * The public entry points pass true for a new transaction. The overloads with
     * createNewTransaction let callers pass false.
     */
    override fun create(item: I): I {
        return create(item, true)
    }

    fun create(item: I?, createNewTransaction: Boolean): I {
        if (item == null) {
            throw DataAccessException("Can't create null item")
        }

        // The permission check runs inside the transaction, before any entity is created.
        return daoTransaction(container, createNewTransaction) {
            assertCreatable(item)
            return@daoTransaction doCreate(item)
        }
    }

    protected open fun doCreate(item: I): I {
        val xd = createEntity(item)
        updateEntity(xd, item)
        onEntityCreated(xd)
        // The flush comes after the hook, so changes made in onEntityCreated are flushed too.
        DnqUtils.getCurrentTransientSession().flush()
        return wrapEntity(xd)
    }

    @Suppress("UNUSED_PARAMETER")
    protected open fun onEntityCreated(xd: XD) {
        // do nothing
    }

    /**
     * When this returns false, assertCreatable raises a security exception for the CREATE
     * operation.
     */
    abstract fun canCreate(item: I?): Boolean

    fun assertCreatable(item: I?) {
        if (!canCreate(item)) {
            throwSecurityException(BuiltinOperation.CREATE, item, this)
        }
    }

    override fun update(id: String, item: I?) {
        update(id, item, true)
    }

    open fun update(id: String, item: I?, createNewTransaction: Boolean) {
        if (item == null) {
            throw DataAccessException("Can't update null item")
        }

        daoTransaction(container, createNewTransaction) {
            val xd = resolve(id, updateMode = true)
            updateEntity(xd, item)
        }
    }

    override fun delete(id: String) {
        delete(id, null)
    }

    override fun delete(id: String, successor: String?) {
        delete(id, successor, true)
    }

    fun delete(id: String, successor: String?, createNewTransaction: Boolean) {
        daoTransaction(container, createNewTransaction) {
            // The target must pass checkDeletable before any successor is resolved.
            val xd = resolve(id).checkDeletable(this)
            val xdSuccessor = successor?.let { resolve(successor, true) }
            deleteEntity(xd, xdSuccessor)
        }
    }

    protected open fun deleteEntity(xd: XD, successor: XD?) {
        @Suppress("NAME_SHADOWING")
        var successor = successor
        // A null successor, from the caller or from delete(id), is replaced by
        // getDefaultSuccessor(), which may itself return null.
        if (successor == null) {
            successor = getDefaultSuccessor()
        }
        xd.delete(successor, XdMergeAction.DELETE)
    }

    /**
     * The base version returns null, so deletion passes no successor unless a subclass overrides
     * this.
     */
    open fun getDefaultSuccessor(): XD? {
        return null
    }

    /**
     * The super qualifier selects the JetPassObservableDAO implementation among the inherited
     * supertypes.
     */
    override fun addListener(listener: Listener<I>) {
        super<JetPassObservableDAO>.addListener(listener)
    }

    override fun removeListener(listener: Listener<I>) {
        super<JetPassObservableDAO>.removeListener(listener)
    }
}
