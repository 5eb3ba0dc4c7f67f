package jetbrains.jetpass.auth.module.core.rest.client.api

/**
 * Password login by a login name.
 */
interface LoginUserDetails : BaseCoreUserDetails {
    /**
     * Null when an update leaves the login as it is.
     */
    val login: String?
}
