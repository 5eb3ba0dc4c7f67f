package jetbrains.jetpass.hub2hub.executors

import jetbrains.exodus.env.HubEnvironment
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.service.api.HubPrincipalManager

/**
 * Runs the work in a session of the hub's own store, as the principal that made the executor. The work is the
 * import's own, so the store takes its writes while the import keeps it read-only for everyone else.
 */
class TransactionalJobExecutor(private val delegate: JobExecutor, private val hubPrincipalManager: HubPrincipalManager) : JobExecutor {
    /**
     * The principal and store are captured when the executor is made, so work run later, even on
     * another thread, still runs as its creator against that store.
     */
    private val principal = hubPrincipalManager.currentPrincipal
    private val store = SpringStoreContainer.store

    override fun <T> execute(action: () -> T): T = delegate.execute {
        hubPrincipalManager.runAs(principal) {
            SpringStoreContainer.runWith(store) {
                // Only a HubEnvironment takes the import's writes. On any other environment the
                // transaction simply runs.
                val environment = store.persistentStore.environment as? HubEnvironment
                if (environment != null) environment.importWrites { legacyTransactional(store = store) { action() } }
                else legacyTransactional(store = store) { action() }
            }
        }
    }
}
