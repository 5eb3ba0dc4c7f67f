package jetbrains.charisma.authentication

import jetbrains.jetpass.auth.module.core.dnq.xd.XdCoreAuthModule
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdLoginUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser as XdHubUser
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

/**
 * The accounts of the hub that runs in this program, which keeps the users' passwords: the
 * tracker keeps none of its own.
 */
object HubAccounts {
    /** What the tracker takes of a hub user. */
    class Account(val id: String, val login: String, val name: String, val email: String?)

    /** The hub user whose password login matches, as the hub's own login checks it; null when none does or it is banned. */
    fun check(login: String, password: String): Account? = legacyTransactional(readonly = true) {
        XdPasswordUserDetails.login(login, password, null)?.user?.let { user ->
            Account(user.uuid, user.login, user.displayName, user.emailContacts.asSequence().firstOrNull()?.email)
        }
    }

    /** The hub id of the user with this login; one is made in the hub with this password when there is none (an existing user keeps its own). */
    fun findOrCreate(login: String, name: String, password: String): String = legacyTransactional {
        val user = XdHubUser.query(XdHubUser::login eq login).firstOrNull() ?: XdHubUser.new(login, name).also {
            it.details.add(XdLoginUserDetails.new(login, password, XdCoreAuthModule.instance))
        }
        user.uuid
    }
}
