package jetbrains.jetpass.api.authority.details

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.api.authority.profile.EmailContact

/**
 * How a user logs in through one auth module.
 */
interface UserDetails : IdItem {
    /**
     * authModuleName is always set, even where authModule is null.
     */
    val user: User?
    val authModule: AuthModule?
    val authModuleName: String
    val email: EmailContact?
    val fullName: String?
}
