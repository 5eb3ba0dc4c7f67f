package jetbrains.jetpass.auth.module.core.rest.client.api

import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.profile.JabberContact

/**
 * A user's password login of the built-in module; the password is only ever given, never read back.
 */
interface BaseCoreUserDetails : UserDetails {
    /**
     * Null fields were not given, and the JSON form leaves them out.
     */
    val password: Password?
    val isPasswordChangeRequired: Boolean?
    val jabber: JabberContact?
    val originService: Service?
}
