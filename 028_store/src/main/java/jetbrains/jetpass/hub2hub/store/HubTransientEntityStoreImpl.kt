/*
 * Every session this store opens gets an upgrade hook that checks the backing Hub environment
 * before the transaction upgrades. While that environment is read-only for an import, the hook
 * throws ReadonlyTransactionException and the upgrade is refused.
 */
package jetbrains.jetpass.hub2hub.store

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.exodus.env.HubEnvironment
import jetbrains.exodus.env.ReadonlyTransactionException

/**
 * An EntityStore implementation that denies writes while the underlying Hub environment
 * is read-only during an import process.
 */
class HubTransientEntityStoreImpl : TransientEntityStoreImpl() {

    companion object {
        val READ_ONLY_STATE_ERROR_MESSAGE =
            "The database is in the read-only state during an import process. Writes are denied."
    }

    override fun beginSession(): TransientStoreSession {
        val session = super.beginSession()
        // The hook is set on each new session, so no session opened here skips the check.
        session.setUpgradeHook { onTransactionUpgrade() }
        return session
    }

    private fun onTransactionUpgrade() {
        // The safe cast gives null for other store types, and then the check passes without
        // throwing.
        val environment = (persistentStore as? PersistentEntityStoreImpl)?.environment
        if (environment is HubEnvironment && environment.isReadOnlyDuringImport) {
            throw ReadonlyTransactionException(READ_ONLY_STATE_ERROR_MESSAGE)
        }
    }

}
