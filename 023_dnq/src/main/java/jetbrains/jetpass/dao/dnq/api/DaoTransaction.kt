package jetbrains.jetpass.dao.dnq.api

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.exodus.database.exceptions.NullPropertyException
import jetbrains.exodus.database.exceptions.UniqueIndexViolationException
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.DataWriteException
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dao.api.NotUniqueFieldException
import jetbrains.jetpass.dnq.legacyTransactional

/**
 * Runs eval in the container's store: in the thread's transaction, or in a transaction of its own
 * when createNewTransaction is set. Broken constraints of the flush come out as the DAO layer's
 * exceptions: a required field left empty, a value that must be unique, another broken rule.
 */
fun <T> daoTransaction(container: JetPassDAOContainer, createNewTransaction: Boolean = false, eval: (TransientStoreSession) -> T): T {
    try {
        // With createNewTransaction false, eval joins the thread's current transaction.
        return legacyTransactional(isNew = createNewTransaction, store = container.store, block = eval)
    } catch (e: ConstraintsValidationException) {
        // Only the first broken constraint is reported. With none listed, the failure becomes a
        // generic write error.
        throw e.causes.firstOrNull()?.toDataAccessException() ?: DataWriteException(e.message)
    } catch (e: DataIntegrityViolationException) {
        throw e.toDataAccessException()
    }
}

/**
 * Gives the extension a JVM name of its own, so Java does not see two static daoTransaction
 * methods with the same parameters.
 */
@JvmName("daoTransactionOf")
fun <T> JetPassDAOContainer.daoTransaction(createNewTransaction: Boolean = false, eval: (TransientStoreSession) -> T): T =
    daoTransaction(this, createNewTransaction, eval)

/**
 * A missing required property maps to EmptyFieldException and a duplicate unique value to
 * NotUniqueFieldException, each with the entity type and property. Any other integrity failure
 * maps to a generic write error.
 */
private fun DataIntegrityViolationException.toDataAccessException(): DataAccessException = when (this) {
    is NullPropertyException -> EmptyFieldException(entity?.type, propertyName)
    is UniqueIndexViolationException -> NotUniqueFieldException(entity?.type, propertyName)
    else -> DataWriteException(message)
}
