package jetbrains.charisma.authentication

import jetbrains.charisma.ring.ringDataStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.asSequence

/** Checks credentials against the hub's users; a hub user's first login makes its tracker user. */
class AuthenticationManager {
    /** The tracker user of the hub user the credentials belong to; null for a wrong login or password, or a banned user. */
    fun authorize(context: LoginContext): Entity? {
        val login = context.login ?: return null
        val password = context.password ?: return null
        val account = HubAccounts.check(login, password) ?: return null
        // The tracker user already linked to the hub id comes first, then one with the same login,
        // and only then a new one.
        val user = XdUser.all().asSequence().firstOrNull { ringDataStore.getUserRingId(it.entity) == account.id }
                ?: XdUser.findUser(account.login)
                ?: XdUser.new {
                    this.login = account.login
                    fullName = account.name
                    email = account.email
                }
        // This runs on every login, so a user first found by login is linked to its hub id from
        // now on.
        ringDataStore.setRingId(user.entity, account.id)
        // The ban is checked after linking, so a banned user's hub id is still stored.
        return user.takeUnless { it.banned }?.entity
    }
}
