package jetbrains.jetpass.userManagement.persistence.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence

/**
 * Gives users without a login the login their details of one auth module know them by (made unique
 * among the users' logins), after the migration it is plugged in after.
 */
abstract class PluggedLoginMigration<T : XdBaseUserDetails>(private val detailsType: XdEntityType<T>) : MigrationImpl() {
    /**
     * Set by whoever plugs this migration in; reading it before then throws.
     */
    lateinit var previous: MigrationImpl

    abstract fun getLogin(details: T): String?

    override fun apply() {
        // All details are collected first, so logins are set only after the query has been read.
        detailsType.all().asSequence().toList().forEach { details ->
            val user = details.user
            val login = getLogin(details)
            // Only users with an empty login change. findUniqueLogin keeps the new login from
            // matching another user's.
            if (user.login.isEmpty() && !login.isNullOrEmpty()) user.login = XdUser.findUniqueLogin(login)
        }
    }
}
