/*
 * Keeps one principal per thread. runAs sets the principal for the body and puts back the previous
 * one afterwards, even when the body throws, so nested calls unwind in order. runAsRoot first
 * wraps the root service in a transaction, then runs the body as that service.
 */
package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassService
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import org.springframework.stereotype.Component

/**
 * The principal of each thread. Running as root runs as the hub's own service, which is trusted
 * and so passes every permission check.
 */
@Component("hubPrincipalManager")
class HubPrincipalManagerImpl : HubPrincipalManager {

    private val container: JetPassDAOContainer by bean("daoContainer")

    private val principal = ThreadLocal<AuthorityHolder?>()

    override val currentPrincipal: AuthorityHolder?
        get() = principal.get()

    /**
     * Volatile because it is one flag shared by all threads, unlike the per-thread principal.
     */
    @Volatile
    override var useOldLDAPUserIdScheme: Boolean = false

    override fun <T> runAsRoot(body: () -> T): T =
        runAs(daoTransaction(container) { JetPassService(XdRoots.rootService, container) }, body)

    override fun <T> runAs(principal: AuthorityHolder?, body: () -> T): T {
        val previous = this.principal.get()
        this.principal.set(principal)
        try {
            return body()
        } finally {
            this.principal.set(previous)
        }
    }
}
