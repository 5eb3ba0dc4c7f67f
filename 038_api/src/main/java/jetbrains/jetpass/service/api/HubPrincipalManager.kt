package jetbrains.jetpass.service.api

import jetbrains.jetpass.api.authority.AuthorityHolder

/** Who the current request acts as (a user or a service), and running code as another principal. */
interface HubPrincipalManager {
    /** The principal of the current thread; null when none is set. */
    val currentPrincipal: AuthorityHolder?

    /** Whether LDAP users are identified by the old scheme of user ids. */
    val useOldLDAPUserIdScheme: Boolean

    /** Runs the body as the hub itself, with every permission. */
    fun <T> runAsRoot(body: () -> T): T

    /** Runs the body as the principal, then puts the current one back. */
    fun <T> runAs(principal: AuthorityHolder?, body: () -> T): T
}
